/*
 * Drives the consultation screens against the stub server: the tabbed list with paging and
 * pull-to-refresh, composing a consultation with up to six pictures, the details screen with its
 * replies and pictures, and the experts list. Pictures come from two content providers registered
 * before each test, backed by real image files written to the emulated external storage. Camera
 * and gallery results are delivered through the activity shadow instead of a real picker. Server
 * tables are read and seeded in place through table(), so each test can check what the app sent
 * and shape what it gets back.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The consultation list, a new consultation, its details, the experts and the rules they rest on. */
public class ConsultationsTest extends AppTestBase {

	/**
	 * Content Uris under this authority are answered by GalleryProvider queries and by the input
	 * stream supplier that pick registers.
	 */
	static final String GALLERY = "content://gallery.test/images/";

	/**
	 * The gallery stand-in: a content Uri ".../NAME" stands for the file NAME in the external storage. As "media" it
	 * answers the media scan that starting the camera with a file Uri asks for (the output stays that file).
	 */
	public static class GalleryProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores the projection, selection and order. Returns one row whose DATA column is the
		 * external-storage path named by the Uri's last segment, whether or not that file exists.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {galleryFile(uri.getLastPathSegment()).getPath()});
			return c;
		}
		/**
		 * Answers any method by turning arg, read as a file path, into a file Uri stored under
		 * EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public String getType(Uri uri) { return "image/*"; }
		/**
		 * Writes are not supported: insert returns no Uri, and delete and update change no rows.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static File galleryFile(String name) {
		return new File(android.os.Environment.getExternalStorageDirectory(), name);
	}

	static void writeImage(File f, int w, int h) throws Exception {
		// Parent directories are created first because the external storage directory may not
		// exist yet in a fresh test environment.
		f.getParentFile().mkdirs();
		// Takes the text after the last dot, or the whole name if there is none. Anything other
		// than png is written as JPEG, so notes.txt holds valid JPEG bytes under a non-image name.
		String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1);
		// The BufferedImage is left all black; only its size and format matter to the tests.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), ext.equals("png") ? "png" : "jpg", f);
	}

	static View in(Activity a, int id) {
		return a.findViewById(R.id.content_layout).findViewById(id);
	}

	static ListView tabList(Activity a) {
		// The pull-to-refresh widget wraps the real ListView, and rows and adapters come from that
		// inner view.
		return ((PullToRefreshListView) a.findViewById(R.id.listview)).getRefreshableView();
	}

	/** Pulls the visible tab's list down: the refresh listener the library calls on release. */
	static void refresh(ConsultationsActivity a) {
		// The visible tab's fragment is whichever one sits in fragments_parent. Calling its
		// onRefresh with its own list reloads the first page, just as releasing a pull would.
		ConsultationsActivity.TrainFragment f =
				(ConsultationsActivity.TrainFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragments_parent);
		f.onRefresh(f.getListView());
	}

	@Before
	public void gallery() {
		// JUnit runs this after AppTestBase's reset, and the same provider class answers both
		// authorities.
		Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
		Robolectric.setupContentProvider(GalleryProvider.class, "media");
	}

	static ConsultationsActivity openList() {
		ConsultationsActivity a = Robolectric.buildActivity(ConsultationsActivity.class).setup().get();
		// The first page loads asynchronously, so callers only get the screen once rows have
		// arrived.
		waitFor(() -> adapter(tabList(a)).getCount() > 0);
		return a;
	}

	/** Picks a picture for the given slot: the chooser's camera (a JPEG at the app's output Uri) or gallery button. */
	static void pick(ConsultationReplyActivity a, int slot, String galleryName) throws Exception {
		// Tapping the slot opens the chooser dialog, which is then read back as the latest dialog.
		// Button01 is the camera choice and button1 the gallery choice.
		in(a, slot).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(galleryName == null ? R.id.Button01 : R.id.button1).performClick();
		// The launch for a result is recorded, not run. receiveResult later delivers an answer as
		// if the camera or the gallery had replied.
		Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
		if (galleryName == null) {
			assertEquals("android.media.action.IMAGE_CAPTURE", sent.getAction());
			// The camera is expected to write where EXTRA_OUTPUT points. The test writes a 64x48
			// JPEG there and returns no data, so the app must find the picture at its own output
			// Uri.
			writeImage(new File(((Uri) sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 64, 48);
			shadowOf(a).receiveResult(sent, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT, sent.getAction());
			Uri uri = Uri.parse(GALLERY + galleryName);
			File f = galleryFile(galleryName);
			writeImage(f, 40, 30);
			// The supplier opens a new stream on each read, so the app can read the picture more
			// than once. If the file is later deleted, those reads fail.
			shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> {
				try { return new FileInputStream(f); } catch (Exception e) { throw new RuntimeException(e); }
			});
			// The chosen content Uri is returned as the result's data, the way a gallery answers
			// ACTION_GET_CONTENT.
			shadowOf(a).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(uri));
		}
	}

	static Object tag(Activity a, int slot) {
		// A slot's tag holds its picture's file path, or null when the slot is empty; the
		// assertions compare it with galleryFile paths.
		return in(a, slot).getTag();
	}

	static boolean shown(Activity a, int slot) {
		return in(a, slot).getVisibility() == View.VISIBLE;
	}

	/** Answers the latest alert dialog with its first (1 = yes) or second button. */
	static void answer(boolean yes) {
		// The yes button is Button01 and the no button is imageButton03.
		ShadowDialog.getLatestDialog().findViewById(yes ? R.id.Button01 : R.id.imageButton03).performClick();
	}

	@Test
	public void listTabsRefreshAndMore() {
		signIn("13800000001", "123456");
		ConsultationsActivity a = openList();
		ListView list = tabList(a);
		assertEquals(21, adapter(list).getCount()); // 20 rows and "more"
		View first = row(list, 0);
		assertEquals("胸痛待查", text(first, R.id.textView1));
		assertEquals("李医生", text(first, R.id.textView5));
		// imageView1 appears on consultations that carry pictures; a consultation without pictures
		// has it GONE, as consultationTitleEmojiRoundTrip shows.
		assertEquals(View.VISIBLE, first.findViewById(R.id.imageView1).getVisibility());

		// Row 20 is the "more" row. Tapping it loads the next page, three rows here, for 24 in
		// all.
		row(list, 20).performClick();
		waitFor(() -> adapter(list).getCount() == 24);

		// A refresh reloads only the first page, dropping the extra rows loaded before: back to 20
		// plus "more".
		refresh(a);
		waitFor(() -> adapter(list).getCount() == 21);

		a.findViewById(R.id.Button04).performClick(); // started by me
		waitFor(() -> adapter(tabList(a)).getCount() == 1);
		assertEquals("儿童反复发热", text(row(tabList(a), 0), R.id.textView1));
		assertEquals(0xFF3CC8FC, ((TextView) a.findViewById(R.id.Button04)).getCurrentTextColor());
		a.findViewById(R.id.Button03).performClick(); // answered by an expert
		// Waiting on both the count and the title avoids passing on the previous tab's single row.
		waitFor(() -> adapter(tabList(a)).getCount() == 1 && text(row(tabList(a), 0), R.id.textView1).equals("胸痛待查"));

		// The "+" button opens a menu whose first entry must start the new-consultation screen.
		a.findViewById(R.id.relativeLayout1).performClick(); // "+"
		((ViewGroup) in(a, R.id.linearLayout3)).getChildAt(0).performClick();
		assertEquals(ConsultationReplyActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	/** The list screen comes back after the system recreates it. */
	@Test
	public void listSurvivesRecreation() {
		signIn("13800000001", "123456");
		ActivityController<ConsultationsActivity> c = Robolectric.buildActivity(ConsultationsActivity.class).setup();
		waitFor(() -> adapter(tabList(c.get())).getCount() == 21);
		// recreate destroys the screen and builds a new instance, so the lambda reads c.get()
		// again instead of holding the old activity.
		c.recreate();
		waitFor(() -> adapter(tabList(c.get())).getCount() == 21);
	}

	/** A picture that does not upload (gone from storage, or refused on an expired session) ends the submit with a message. */
	@Test
	public void failedPictureUploadEndsSubmit() throws Exception {
		signIn("13800000001", "123456");
		ConsultationReplyActivity a = Robolectric.buildActivity(ConsultationReplyActivity.class).setup().get();
		((EditText) in(a, R.id.EditText02)).setText("腹痛待查");
		((EditText) in(a, R.id.editText1)).setText("右下腹痛一天。");
		// The picture is chosen while its file exists and deleted before submitting, so only the
		// upload step can fail.
		pick(a, R.id.imageView1, "gone.png");
		// The row count is taken before either attempt, to show that neither failed submit creates
		// a consultation.
		int before = table("consultations").size();
		galleryFile("gone.png").delete();
		a.findViewById(R.id.relativeLayout1).performClick();
		// After the tap, the latest dialog is the loading dialog, and its dismissal marks the end
		// of the attempt.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());

		writeImage(galleryFile("gone.png"), 40, 30);
		server.reset(); // the session is gone: the upload reply holds no picture
		a.findViewById(R.id.relativeLayout1).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		waitFor(() -> !again.isShowing());
		// Two toasts in all, one per failed upload. The second failure comes from the server's
		// reply rather than from missing storage.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(before, table("consultations").size());
		assertFalse(a.isFinishing());
	}

	/** Thumbnails: decoding closes its files, and a picture already at the thumbnail size stays usable. */
	@Test
	public void thumbnailOfPictureAtThumbnailSize() throws Exception {
		File f = galleryFile("square.png");
		writeImage(f, 200, 200);
		// Counts this process's open file descriptors through /proc, so this check needs Linux.
		int open = new File("/proc/self/fd").list().length;
		// Twenty decodes that each leaked a descriptor would add 20. The bound of fewer than 10
		// leaves room for descriptors opened elsewhere.
		for (int i = 0; i < 20; i++)
			ActivityToolkit.decodeFile(f, 200);
		assertTrue(new File("/proc/self/fd").list().length - open < 10);
		// Resizing to the size the picture already has must not return a recycled bitmap.
		assertFalse(ActivityToolkit.resizeBitmap(ActivityToolkit.decodeFile(f, 200), 200, 200).isRecycled());
	}

	@Test
	public void newConsultationWithTwoPicturesOneDeleted() throws Exception {
		signIn("13800000001", "123456");
		ConsultationReplyActivity a = Robolectric.buildActivity(ConsultationReplyActivity.class).setup().get();
		((EditText) in(a, R.id.EditText02)).setText("腹痛待查");
		((EditText) in(a, R.id.editText1)).setText("女，30岁，右下腹痛一天。");

		// Slot 1 is filled by the camera and slot 2 from the gallery, and a third slot appears for
		// the next picture.
		pick(a, R.id.imageView1, null);
		pick(a, R.id.ImageView02, "scan.png");
		assertTrue(shown(a, R.id.ImageView03));

		in(a, R.id.imageView1).performClick(); // a filled slot offers deletion
		answer(true);
		// Deleting the picture in slot 1 moves the gallery picture into it, then empties and hides
		// the later slots.
		assertEquals(galleryFile("scan.png").getPath(), tag(a, R.id.imageView1));
		assertNull(tag(a, R.id.ImageView02));
		assertFalse(shown(a, R.id.ImageView03));

		a.findViewById(R.id.relativeLayout1).performClick(); // 提交
		// Submitting uploads the one remaining picture and posts the consultation; the screen
		// finishes only on success.
		waitFor(a::isFinishing);
		// The newest consultation is the last row of the server table.
		JSONObject c = table("consultations").get(table("consultations").size() - 1);
		assertEquals("腹痛待查", c.getString("cTitle"));
		assertEquals(1, c.getJSONArray("hrefs").length());

		ConsultationsActivity list = openList();
		// The new consultation is the first row of the list, so tapping it opens details with the
		// stored hrefs.
		row(tabList(list), 0).performClick();
		Intent details = nextStarted(list);
		assertEquals("腹痛待查", details.getStringExtra("title"));
		String href = new JSONArray(details.getStringExtra("hrefs")).getString(0);
		// The server renames uploads to u followed by digits, and the pattern accepts any number.
		assertTrue(href, href.matches("http://api.sample-service.example:8080/medical/upload/consultation/u\\d+\\.png"));
		// Downloads the picture through the app and compares lengths: the gallery PNG reaches the
		// server with its byte length unchanged.
		assertEquals(galleryFile("scan.png").length(), new File(ActivityToolkit.requestRemoteBitMap(href)).length());
	}

	@Test
	public void detailsWithPicturesAndReply() {
		signIn("13800000001", "123456");
		ConsultationsActivity list = openList();
		row(tabList(list), 0).performClick();
		// The details screen is built from exactly the intent the list row started.
		ConsultationDetailsActivity a = Robolectric.buildActivity(ConsultationDetailsActivity.class, nextStarted(list)).setup().get();
		View header = a.headerView;
		assertEquals("胸痛待查", text(header, R.id.textView1));
		assertEquals("专家 1", text(header, R.id.TextView01));
		assertEquals("发起人 1", text(header, R.id.TextView02));
		assertEquals("医生 1", text(header, R.id.TextView03));
		assertEquals("已关注", text(header, R.id.TextView04));
		ListView replies = (ListView) in(a, R.id.listView1);
		// Replies load after the screen opens, so the test waits until all three are shown.
		waitFor(() -> adapter(replies).getCount() == 3);
		// The expert mark shows on the first reply and is GONE on the second.
		assertEquals(View.VISIBLE, row(replies, 0).findViewById(R.id.vip_iv).getVisibility());
		assertEquals(View.GONE, row(replies, 1).findViewById(R.id.vip_iv).getVisibility());

		ImageView pic = (ImageView) ((LinearLayout) header.findViewById(R.id.imagesLinearLayout)).getChildAt(0);
		// The picture is fetched in the background, so the test waits until a bitmap has been set
		// on the image view.
		waitFor(() -> pic.getDrawable() instanceof BitmapDrawable);
		pic.performClick();
		Intent viewer = nextStarted(a);
		assertEquals(PageViewActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer receives the tapped picture's index and all of the consultation's picture
		// links.
		assertEquals(0, viewer.getIntExtra("index", -1));
		assertTrue(viewer.getStringExtra("hrefsAry").contains("case1.png"));
		header.findViewById(R.id.textView3).performClick();
		Intent user = nextStarted(a);
		assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
		// Tapping the originator's name opens that user's profile, with user id 2.
		assertEquals(2, user.getIntExtra("id", 0));

		in(a, R.id.button1).performClick();
		// An empty reply is refused with an alert dialog.
		assertEquals("请输入回复内容", dialogText());
		((EditText) in(a, R.id.editText1)).setText("同意，建议复查心电图");
		in(a, R.id.button1).performClick();
		// The new reply is appended last, since replies are listed oldest first, under the
		// signed-in user's name, and the input field is cleared.
		waitFor(() -> adapter(replies).getCount() == 4);
		assertEquals("同意，建议复查心电图", text(row(replies, 3), R.id.textView2));
		assertEquals("张医生", text(row(replies, 3), R.id.textView1));
		assertEquals("", ((EditText) in(a, R.id.editText1)).getText().toString());

		// The list screen built earlier is still alive, and refreshing it reloads the first page
		// with the new reply count.
		refresh(list);
		waitFor(() -> text(row(tabList(list), 0), R.id.TextView01).equals("4")); // counted on the list
	}

	/** Replies come 20 a page, oldest first, with "more" after a full page; emoji codes show as emoji. */
	@Test
	public void replyPagesWithMore() throws Exception {
		// Twenty-one replies with increasing times are added. Together with the reply the server
		// already holds for C002, that makes 22, more than one page of 20.
		for (int i = 0; i < 21; i++)
			table("replies").add(new JSONObject().put("cNo", "C002").put("createId", 3)
					.put("content", "意见" + i + "[e]1f44d[/e]").put("createTime", 1740800000000L + i));
		signIn("13800000001", "123456");
		// The screen is opened directly, without going through the list, with no pictures and not
		// followed.
		Intent i = new Intent().putExtra("cNo", "C002").putExtra("hrefs", "[]").putExtra("isAttention", 0);
		ConsultationDetailsActivity a = Robolectric.buildActivity(ConsultationDetailsActivity.class, i).setup().get();
		assertEquals("未关注", text(a.headerView, R.id.TextView04));
		ListView replies = (ListView) in(a, R.id.listView1);
		// The first page shows 20 replies plus the "more" row.
		waitFor(() -> adapter(replies).getCount() == 21);
		// [e]1f44d[/e] is shown as code point U+1F44D, written in the expected text as its UTF-16
		// pair.
		assertEquals("意见0\uD83D\uDC4D", text(row(replies, 1), R.id.textView2)); // after the seed reply
		row(replies, 20).performClick();
		// The second page holds only the last two replies and is not full, so no "more" row
		// follows: 22 rows.
		waitFor(() -> adapter(replies).getCount() == 22);
		assertEquals("意见20\uD83D\uDC4D", text(row(replies, 21), R.id.textView2));
	}

	@Test
	public void expertsListMoreAndOpen() throws Exception {
		List<JSONObject> experts = table("experts");
		// Twenty renamed copies of the third expert are appended after the existing rows.
		for (int i = 0; i < 20; i++)
			experts.add(new JSONObject(experts.get(2).toString()).put("realname", "专家" + i));
		DatumSurveyTest.signInWithDepartments();
		ConsultationDoctorActivity a = Robolectric.buildActivity(ConsultationDoctorActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.content_layout)).getChildAt(0);
		// The first page shows 20 experts plus the "more" row.
		waitFor(() -> adapter(list).getCount() == 21);
		View first = row(list, 0);
		assertEquals("王教授", text(first, R.id.textView1));
		assertEquals("北京大学第一医院心血管内科主任医师", text(first, R.id.textView2));
		row(list, 20).performClick();
		// After "more", the list holds 23 rows, and the last one is the last copy added.
		waitFor(() -> adapter(list).getCount() == 23);
		assertEquals("专家19", text(row(list, 22), R.id.textView1));

		// The first row's view was built before "more" was tapped. Its click still opens the web
		// view screen on expert 1's page.
		first.performClick();
		Intent web = nextStarted(a);
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://api.sample-service.example:8080/medical/phone/expert/1.html", web.getStringExtra("url"));

		// the department filter keeps the experts of that department
		DatumSurveyTest.filter(a, "外科");
		// Filtering replaces the list's rows instead of appending to them.
		waitFor(() -> adapter(list).getCount() == 1);
		assertEquals("赵教授", text(row(list, 0), R.id.textView1));
	}

	/** Slots fill in order, each revealing the next; a deletion moves later pictures down; cancels and bad files change nothing. */
	@Test
	public void pictureSlotsRevealAndCompaction() throws Exception {
		signIn("13800000001", "123456");
		ConsultationReplyActivity a = Robolectric.buildActivity(ConsultationReplyActivity.class).setup().get();
		// replyResids lists the six slot ids in order, and only the first slot is shown at the
		// start.
		int[] slots = a.replyResids;
		assertTrue(shown(a, slots[0]));
		assertFalse(shown(a, slots[1]));
		// Each pick fills slot i and reveals slot i+1; the sixth slot has no next slot to reveal.
		for (int i = 0; i < 6; i++) {
			pick(a, slots[i], "p" + i + ".png");
			if (i < 5) assertTrue(shown(a, slots[i + 1]));
		}

		in(a, slots[1]).performClick();
		answer(false); // "否" keeps it
		assertEquals(galleryFile("p1.png").getPath(), tag(a, slots[1]));
		in(a, slots[1]).performClick();
		// Deleting slot 1 shifts the later pictures down one: for i = 0..4 the slots hold p0, p2,
		// p3, p4, p5.
		answer(true);
		for (int i = 0; i < 5; i++)
			assertEquals(galleryFile("p" + (i < 1 ? i : i + 1) + ".png").getPath(), tag(a, slots[i]));
		// The last slot is emptied but stays shown, as the place for a new pick.
		assertNull(tag(a, slots[5]));
		assertTrue(shown(a, slots[5]));
		in(a, slots[0]).performClick();
		// Deleting slot 0 leaves p2..p5 in slots 0..3. Slot 4 becomes the empty visible slot and
		// slot 5 is hidden again.
		answer(true);
		assertEquals(galleryFile("p2.png").getPath(), tag(a, slots[0]));
		assertTrue(shown(a, slots[4]));
		assertFalse(shown(a, slots[5]));

		in(a, slots[4]).performClick(); // empty slot: a cancelled pick leaves it empty
		// button1 is the gallery choice, and its result is then cancelled.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(tag(a, slots[4]));
		// notes.txt holds JPEG bytes but is refused, so the slot stays empty and no further slot
		// is revealed.
		pick(a, slots[4], "notes.txt");
		assertEquals("您选择的不是有效的图片", dialogText());
		assertNull(tag(a, slots[4]));
		assertFalse(shown(a, slots[5]));
	}

	/** Each camera photo keeps its own file, also when a deletion has moved the photos down. */
	@Test
	public void cameraPhotosKeepTheirOwnFiles() throws Exception {
		signIn("13800000001", "123456");
		ConsultationReplyActivity a = Robolectric.buildActivity(ConsultationReplyActivity.class).setup().get();
		int[] slots = a.replyResids;
		pick(a, slots[0], null);
		pick(a, slots[1], null);
		// Each camera photo is saved to a different file.
		assertNotEquals(tag(a, slots[0]), tag(a, slots[1]));
		in(a, slots[0]).performClick();
		answer(true);
		// After the deletion, the second photo sits in slot 0.
		Object moved = tag(a, slots[0]);
		// A new camera photo in slot 1 must not reuse or overwrite the moved photo's file.
		pick(a, slots[1], null);
		assertEquals(moved, tag(a, slots[0]));
		assertNotEquals(moved, tag(a, slots[1]));
	}

	/** Empty fields are refused; emoji go to the server as [e]code[/e] and come back as emoji. */
	@Test
	public void consultationTitleEmojiRoundTrip() throws Exception {
		signIn("13800000001", "123456");
		ConsultationReplyActivity a = Robolectric.buildActivity(ConsultationReplyActivity.class).setup().get();
		int before = table("consultations").size();
		// With both fields empty, the title is asked for first.
		a.findViewById(R.id.relativeLayout1).performClick();
		assertEquals("请输入会诊主题", dialogText());
		((EditText) in(a, R.id.EditText02)).setText("发热\uD83D\uDE00");
		a.findViewById(R.id.relativeLayout1).performClick();
		assertEquals("请输入详细描述", dialogText());
		// Neither refusal sends anything to the server.
		assertEquals(before, table("consultations").size());

		((EditText) in(a, R.id.editText1)).setText("咳嗽\uD83D\uDC4D三天");
		a.findViewById(R.id.relativeLayout1).performClick();
		waitFor(a::isFinishing);
		JSONObject c = table("consultations").get(before);
		// Emoji are sent as [e], the lowercase hex code point, then [/e]; U+1F600 becomes
		// [e]1f600[/e].
		assertEquals("发热[e]1f600[/e]", c.getString("cTitle"));
		assertEquals("咳嗽[e]1f44d[/e]三天", c.getString("cContent"));
		assertEquals(0, c.getJSONArray("hrefs").length());

		// The new consultation is the list's first row, decoded back to emoji.
		View first = row(tabList(openList()), 0);
		assertEquals("发热\uD83D\uDE00", text(first, R.id.textView1));
		assertEquals("咳嗽\uD83D\uDC4D三天", text(first, R.id.textView2));
		// Without pictures, the picture mark is GONE.
		assertEquals(View.GONE, first.findViewById(R.id.imageView1).getVisibility());
	}

	/** The list's count adds expert, originator and doctor replies; the expert mark follows expert replies. */
	@Test
	public void listReplyCountAndExpertMark() throws Exception {
		List<JSONObject> replies = table("replies");
		// createId 3 is an expert and 1 the originator. With the doctor reply already present, the
		// count below comes to three.
		replies.add(new JSONObject().put("cNo", "C002").put("createId", 3).put("content", "专家意见").put("createTime", 1740800000000L));
		replies.add(new JSONObject().put("cNo", "C002").put("createId", 1).put("content", "补充病史").put("createTime", 1740800001000L));
		signIn("13800000002", "123456");
		ConsultationsActivity a = openList();
		View first = row(tabList(a), 0), second = row(tabList(a), 1);
		assertEquals("儿童反复发热", text(first, R.id.textView1));
		assertEquals("3", text(first, R.id.TextView01)); // 1 expert + 1 originator + 1 doctor
		assertEquals(View.VISIBLE, first.findViewById(R.id.vip_iv).getVisibility());
		assertEquals("3", text(second, R.id.TextView01));
		first.performClick();
		Intent i = nextStarted(a);
		// The three counts and the follow flag are passed to the details screen as extras.
		assertEquals(1, i.getIntExtra("expertNum", -1));
		assertEquals(1, i.getIntExtra("originNum", -1));
		assertEquals(1, i.getIntExtra("doctorNum", -1));
		assertEquals(1, i.getIntExtra("isAttention", -1));

		// Clearing the live table removes every reply from the server at once.
		table("replies").clear();
		refresh(a);
		// After a refresh the count drops to 0, and the expert mark hides because it follows
		// expert replies.
		waitFor(() -> text(row(tabList(a), 0), R.id.TextView01).equals("0"));
		assertEquals(View.GONE, row(tabList(a), 0).findViewById(R.id.vip_iv).getVisibility());
	}
}

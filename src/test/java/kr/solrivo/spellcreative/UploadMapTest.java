/*
 * Follows web pages that hand off to native screens: routing the photo, video and position pages
 * is expected to start an image list, the camera, the video picker or the Map screen. media()
 * creates real MediaStore entries backed by files whose contents are known, so upload bodies can
 * be matched. uploaded() runs a queue screen until it finishes itself, and the server's reply then
 * decides which javascript callback the page receives. Values set through the "android" script
 * bridge, such as the save folder, the movie count and the map-push fields, are read later by
 * these flows, so each test sets them before routing.
 */
package kr.solrivo.spellcreative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.plugin.lib.ScriptInterface;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import kr.solrivo.lib.upload.ImageListView;
import kr.solrivo.lib.upload.photo.UploadQueue;
import kr.solrivo.lib.upload.video.VideoUploadQueue;

import net.daum.map.LocationService;
import net.daum.map.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class UploadMapTest extends AppTest {

    /** A photo or video saved on the phone: its MediaStore entry and its file; returns {uri, path}. */
    private String[] media(Uri collection, String name) throws Exception {
        // Only the display name is given; the new entry's DATA column supplies the path, where a
        // file is written with "bytes of <name>" so upload bodies can be recognised.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        Uri uri = app.getContentResolver().insert(collection, values);
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("bytes of " + name).getBytes());
            return new String[]{uri.toString(), file.getPath()};
        }
    }

    /**
     * Checks that the intent targets the expected queue screen, then waits until the screen
     * finishes itself, which happens after both a successful and a failed upload.
     */
    private void uploaded(Class<? extends Activity> queue, Intent intent) throws Exception {
        assertEquals(queue.getName(), intent.getComponent().getClassName());
        Activity upload = Robolectric.buildActivity(queue, intent).setup().get();
        await(upload::isFinishing);
    }

    @Test
    public void pickedAndCameraPhotosAreUploadedAndGivenToThePage() throws Exception {
        open();
        ((ScriptInterface) web(activity).getJavascriptInterface("android")).setSavedir("photo2026");
        route("http://localhost:8080/bbs/photo_write_blank.php");
        Intent list = nextActivity();
        assertEquals(ImageListView.class.getName(), list.getComponent().getClassName());
        String[] a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg");
        String[] b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.jpg");
        Activity picker = Robolectric.buildActivity(ImageListView.class, list).setup().get();
        ListView images = picker.findViewById(R.id.image_list);
        assertEquals(2, images.getCount());
        // The list order is not fixed, so the row holding b's path is checked: row 0 if it holds
        // b[1], otherwise row 1.
        images.setItemChecked(images.getItemAtPosition(0).equals(b[1]) ? 0 : 1, true);
        picker.findViewById(R.id.btn_upload).performClick();
        Intent queue = shadowOf(picker).getNextStartedActivity();
        // "Ids" carries file paths, not content URIs.
        assertArrayEquals(new String[]{b[1]}, queue.getStringArrayExtra("Ids"));

        // The server's reply "7_b.jpg" is expected to be passed to getPhotoAppListView on the
        // page.
        server.reply("bbs/upload_photo.php", "7_b.jpg");
        uploaded(UploadQueue.class, queue);
        String body = server.raw("bbs/upload_photo.php");
        assertTrue(body.contains("photo2026") && body.contains("filename=\"" + new File(b[1]).getName() + "\"") && body.contains("bytes of b.jpg"));
        assertEquals("javascript:getPhotoAppListView('7_b.jpg')", web(activity).getLastLoadedUrl());

        route("http://localhost:8080/bbs/photo_action_blank.php");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries a's content Uri plus a thumbnail, and the queue is expected to
        // receive a's file path resolved from that Uri.
        Intent photo = new Intent().setData(Uri.parse(a[0])).putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, photo);
        Intent cameraQueue = nextActivity();
        assertArrayEquals(new String[]{a[1]}, cameraQueue.getStringArrayExtra("Ids"));
        // most cameras hand back only a thumbnail
        route("http://localhost:8080/bbs/photo_action_blank.php");
        camera = shadowOf(activity).getNextStartedActivityForResult();
        // With no Uri and only the bitmap, the thumbnail is expected to be written to a file that
        // is not empty.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        assertTrue(new File(nextActivity().getStringArrayExtra("Ids")[0]).length() > 0);

        // A 500 reply makes the upload fail: a toast is expected, and the page keeps the callback
        // from the earlier upload.
        server.reply("bbs/upload_photo.php", 500, "error");
        uploaded(UploadQueue.class, cameraQueue);
        assertEquals("업로드에 실패했습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:getPhotoAppListView('7_b.jpg')", web(activity).getLastLoadedUrl());
    }

    @Test
    public void oneVideoIsPickedUploadedAndGivenToThePage() throws Exception {
        open();
        ((ScriptInterface) web(activity).getJavascriptInterface("android")).setMoviecount(1);
        route("http://localhost:8080/bbs/movie_write_blank.php");
        assertEquals("1개 이상은 업로드가 불가능합니다. 삭제 후 업로드해주세요.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        ((ScriptInterface) web(activity).getJavascriptInterface("android")).setMoviecount(0);
        route("http://localhost:8080/bbs/movie_write_blank.php");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        String[] video = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "class.mp4");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(video[0])));
        Intent queue = nextActivity();
        assertEquals(video[1], queue.getStringExtra("videoName"));

        server.reply("bbs/upload_movie.php", "4_class.mp4");
        uploaded(VideoUploadQueue.class, queue);
        assertTrue(server.raw("bbs/upload_movie.php").contains("bytes of class.mp4"));
        assertEquals("javascript:getMovieAppListView('4_class.mp4')", web(activity).getLastLoadedUrl());
    }

    @Test
    public void childPositionIsPushedToTheParentWhenMapPushIsOn() throws Exception {
        // The static coordinates are zeroed so that only the location given in this test can
        // produce the expected post.
        LocationService.Lat = 0;
        LocationService.Lng = 0;
        open();
        ScriptInterface bridge = (ScriptInterface) web(activity).getJavascriptInterface("android");
        // With map push off, the position page is expected to show the "unavailable" dialog
        // instead of opening the map.
        bridge.setMapPush(0);
        route("http://localhost:8080/board/position_push.php");
        assertEquals("위치 추적 서비스를 사용할 수 없습니다.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        bridge.setMapPush(1);
        bridge.setChildName("홍길동");
        bridge.setChildRegid("child-1");
        bridge.setParentRegid("parent-1");
        route("http://localhost:8080/board/position_push.php");
        Intent mapIntent = nextActivity();
        assertEquals(Map.class.getName(), mapIntent.getComponent().getClassName());
        assertEquals("child-1", mapIntent.getStringExtra("childRegid"));
        Activity map = Robolectric.buildActivity(Map.class, mapIntent).setup().get();
        Intent service = shadowOf(map).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the started service, so it is built and created here to start
        // listening for locations.
        Robolectric.buildService(LocationService.class, service).create();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5665);
        fix.setLongitude(126.978);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Advancing the main looper by a second runs the location callbacks, and the post then
        // arrives on a background thread, hence the await.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> server.raw("board/positionpush.html") != null);
        assertEquals("Mode=1&regid=parent-1&Lat=37.5665&Lng=126.978", server.form("board/positionpush.html"));
        assertTrue(((TextView) map.findViewById(R.id.map_position)).getText().toString().startsWith("홍길동\n위도 37.5665"));
    }
}

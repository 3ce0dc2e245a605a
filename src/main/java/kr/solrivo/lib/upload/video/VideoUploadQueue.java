package kr.solrivo.lib.upload.video;

import kr.solrivo.lib.upload.photo.UploadQueue;
import kr.solrivo.spellcreative.MainActivity;

/**
 * Uploads the picked video named by the "videoName" extra and hands its stored name to the page.
 */
public class VideoUploadQueue extends UploadQueue {

	@Override
	protected String[] getFiles() {
		return new String[]{getIntent().getStringExtra("videoName")};
	}

	@Override
	protected String getPage() {
		return "bbs/upload_movie.php";
	}

	@Override
	protected void sendResult(String names) {
		MainActivity.setVideoResultList(names);
	}
}

/*
 * Queries the media store for image file paths, newest added first, and shows them in a
 * multiple-choice list. The upload button passes the checked paths to UploadQueue as a string
 * array in the Ids extra. The screen closes after the button is pressed, whether or not anything
 * was checked.
 */
package kr.solrivo.lib.upload;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import kr.solrivo.lib.upload.photo.UploadQueue;
import kr.solrivo.spellcreative.R;

/**
 * Lists the device's images; the checked ones are handed to UploadQueue by their file paths.
 */
public class ImageListView extends Activity {

	private ListView listView;
	/**
	 * Row positions in the list equal indexes here, which is what lets checked positions map back
	 * to paths.
	 */
	private ArrayList<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_list);

		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				paths.add(c.getString(0));
			}
			c.close();
		}

		listView = (ListView) findViewById(R.id.image_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, paths));

		findViewById(R.id.btn_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> items = new ArrayList<String>();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				// Walks every index, because get gives false for any position the sparse array
				// does not hold: with rows 0 and 2 of three checked, paths 0 and 2 are sent.
				for (int i = 0; i < paths.size(); i++) {
					if (checked.get(i)) {
						items.add(paths.get(i));
					}
				}
				if (items.size() > 0) {
					Intent intent = new Intent(ImageListView.this, UploadQueue.class);
					intent.putExtra("Ids", items.toArray(new String[items.size()]));
					startActivity(intent);
				}
				finish();
			}
		});
	}
}

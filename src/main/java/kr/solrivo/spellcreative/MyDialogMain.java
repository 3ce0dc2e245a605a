package kr.solrivo.spellcreative;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The main screen's loading dialog: a spinner without a title.
 */
public class MyDialogMain extends Dialog {

	public MyDialogMain(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
	}
}

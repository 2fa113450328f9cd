/*
 * Builds a host screen as a vertical column: a header HandleLayout, a text line that takes the
 * remaining height, and a footer HandleLayout. It then starts SplashHandleActivity over that
 * screen. The SDK's static application context and publisher ID are set before any layout exists.
 * Both layouts are built, header before footer, and init is called on them only after the column
 * is the content view. onDestroy gives both layouts to SingleT.removeObjects before the activity
 * itself is torn down.
 */
package platform.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import platform.sdk.BackgroundService;
import platform.sdk.HandleLayout;
import platform.sdk.SingleT;
import platform.sdk.SplashHandleActivity;

/**
 * A host app's screen: a header banner, a line of content and a footer banner, with the start
 * splash shown over it.
 */
public class HostActivity extends Activity
{
	/**
	 * Package-private so that RunExample can read the banner views of a running host.
	 */
	HandleLayout header;
	HandleLayout footer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before any HandleLayout is constructed or initialised, so the SDK's static code
		// holds the application context rather than this activity.
		HandleLayout.contextAppContext = getApplicationContext();
		// Static field that BackgroundService reads, so it has to be set before the splash or any
		// layout can start the service.
		BackgroundService.strPublisherID = "4711";

		// The (Context, AttributeSet) constructor registers each layout, header first.
		header = new HandleLayout(this, null);
		TextView content = new TextView(this);
		content.setText("The host app's content");
		footer = new HandleLayout(this, null);

		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A height of 0 with weight 1 lets the text line fill all the space left between the two
		// banners, which keep their wrap_content heights.
		screen.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		screen.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setContentView(screen);

		// The first argument is the banner type and the second the position; the header takes
		// image banners and the footer takes text banners.
		header.init("image", "header");
		footer.init("text", "footer");

		// Started last, so the splash opens over a screen whose banners are already being loaded.
		startActivity(new Intent(this, SplashHandleActivity.class));
	}

	@Override
	protected void onDestroy()
	{
		// Both layouts are handed back while the activity still exists; SdkJobsTest shows this
		// empties SingleT's layout list and resets both zone ids to "".
		SingleT.removeObjects(header, footer);
		super.onDestroy();
	}
}

/*
 * Hosts the forum browser for one module by nesting a ForumConversationFragment inside its own
 * layout. onCreateView stores the ModuleId argument, onActivityCreated then posts a runnable that
 * adds the child with that id, and onResume registers a MainActivityCallback for this fragment
 * with the hosting MainActivity.
 */
package app.forum.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import app.common.ErrorLogger;
import app.main.MainActivityCallback;

import in.svnenglishschool.R;

public class ForumBrowseFragment extends Fragment {
	public ApplicationContext appContext;
	public long moduleId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// Add the child fragment on a later pass of the message loop
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The posted runnable can run after the fragment has been detached, and in
					// that case it does nothing.
					if (!isAdded()) return;
					
					// The child fragment manager restores its children after recreation, so this
					// tag check keeps a second copy from being added.
					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
						Fragment fragment = new ForumConversationFragment();
						Bundle bundle = new Bundle();
						// onCreateView has already read moduleId from the arguments before
						// onActivityCreated posts this runnable, so the child gets the same module
						// id, under the ARG_MODULE_ID key that it reads.
						bundle.putLong(ForumConversationFragment.ARG_MODULE_ID, moduleId);
						fragment.setArguments(bundle);
						// A retained child keeps its adapter, page counter and load task across
						// configuration changes.
						fragment.setRetainInstance(true);
						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0);

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext)getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// A missing ModuleId yields 0, because getLong defaults to 0; the value is stored for the
		// runnable posted later.
		moduleId = getArguments().getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			this.setMenuVisibility(true);
			
			MainActivity mainActivity = (MainActivity)getActivity();
			// Registered on each resume, this replaces whatever callback the activity held with
			// one that targets this fragment.
			mainActivity.setActivityCallback(new MainActivityCallback(mainActivity, this));	
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}

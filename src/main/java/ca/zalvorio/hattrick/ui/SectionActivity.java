/*
 * Shows one content section at a time in the R.id.body container: an overview fragment for the
 * featured id and a content-library fragment for any other id. The section id comes from the
 * launching intent, saved state or a later intent. Each change swaps the fragment, updates the
 * title and drawer menu, and starts a SectionCall whose result arrives on the Otto subscriber
 * methods. A category id passed as an extra opens CategoryActivity at once if that category is
 * stored, or else after the current section's load succeeds.
 */
package ca.zalvorio.hattrick.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.HatTrickApi;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.api.SectionCall;
import ca.zalvorio.hattrick.data.gen.Section;
import ca.zalvorio.hattrick.data.gen.SectionDao;
import ca.zalvorio.hattrick.ui.base.BaseFragment;
import ca.zalvorio.hattrick.util.OfflineModeNetworkStateReceiver;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

public class SectionActivity extends DrawerBaseActivity implements ChangePlaceCallback {

	private static final String TAG = SectionActivity.class.getSimpleName();

	private static final String CURRENT_SECTION_ID_KEY = "currentSectionIdKey";
	public static final String SECTION_ID_KEY = "sectionIdKey";
	public static final String CATEGORY_ID_KEY = "categoryIdKey";

	protected HatTrickApi mApi;

	/**
	 * Stays at the featured id when the launching intent carries no SECTION_ID_KEY extra.
	 */
	private int mCurrentSectionId = App.SECTION_FEATURED_ID;

	/**
	 * Null means no category is waiting; set only when a requested category is not stored yet, and
	 * cleared in onSuccess.
	 */
	private Long mCategoryIdToVisit = null;

	/**
	 * Looked up by id with unique(), so it stays null until the section has been stored locally.
	 */
	protected Section mSection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		mApi = HatTrickApiFactory.getApi();

		Bundle extras = getIntent().getExtras();

		if (extras != null && extras.containsKey(SECTION_ID_KEY)) {
			mCurrentSectionId = extras.getInt(SECTION_ID_KEY);
		}

		// On recreation the fragment manager restores the existing fragment, so a fragment is
		// added and a request started only on first creation.
		if (savedInstanceState == null) {
			BaseFragment f;

			if (mCurrentSectionId == App.SECTION_FEATURED_ID) {
				f = OverviewFragment.newInstance(mCurrentSectionId);
			} else {
				f = ContentLibraryFragment.newSectionInstance(mCurrentSectionId);
			}

			getSupportFragmentManager().beginTransaction().add(R.id.body, f, currentFragmentTag()).commit();
			if (f instanceof Progressable) {
				((Progressable) f).showProgress(true);
			}

			retrieveSection();
		} else {
			// The saved id wins over the intent extra, so a section changed later through
			// onNewIntent survives recreation.
			mCurrentSectionId = savedInstanceState.getInt(CURRENT_SECTION_ID_KEY, App.SECTION_FEATURED_ID);
		}

		changeMenuToSection(mCurrentSectionId);

		setTitle(getName());
		mSection = App.mDaoSession.getSectionDao().queryBuilder().where(
				SectionDao.Properties.Id.eq(mCurrentSectionId)).unique();

		// The category is opened when the activity is first created, not again when it is
		// recreated from saved state.
		if (savedInstanceState == null && (extras != null) && extras.containsKey(CATEGORY_ID_KEY)) {
			long categoryId = extras.getLong(CATEGORY_ID_KEY, -1);
			extras.remove(CATEGORY_ID_KEY);
			gotoCategoryIfPresent(categoryId);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			if (intent.hasExtra(SECTION_ID_KEY)) {
				changeSection(intent.getIntExtra(SECTION_ID_KEY, App.SECTION_FEATURED_ID));
				// The section is changed first, so a category that is not stored yet waits for the
				// new section's SectionCall rather than the old one.
				intent.removeExtra(SECTION_ID_KEY);
			}
			if (intent.hasExtra(CATEGORY_ID_KEY)) {
				long categoryId = intent.getLongExtra(CATEGORY_ID_KEY, -1);
				intent.removeExtra(CATEGORY_ID_KEY);
				gotoCategoryIfPresent(categoryId);
			}
		}
	}

	/**
	 * The -1 default used when the extra is missing fails the check, so nothing happens for it.
	 */
	private void gotoCategoryIfPresent(long categoryId) {
		if (categoryId > -1) {
			if (App.mDaoSession.getCategoryDao().load(categoryId) != null) {
				Intent intent = new Intent(this, CategoryActivity.class);
				intent.putExtra(CategoryActivity.EXTRA_CATEGORY_ID, categoryId);
				startActivity(intent);
			} else {
				// Not stored yet; visit it once the section has been loaded
				mCategoryIdToVisit = categoryId;
			}
		}
	}


	/**
	 * Built from the current id, for example "section3" for id 3, so the id must be updated before
	 * a transaction uses this tag.
	 */
	private String currentFragmentTag() {
		return "section" + mCurrentSectionId;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(CURRENT_SECTION_ID_KEY, mCurrentSectionId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// The home button opens the navigation drawer instead of navigating up.
			case android.R.id.home :
				mDrawerLayout.openDrawer(Gravity.START);
				handled = true;
				break;
			case R.id.search :
				startActivity(new Intent(this, SearchActivity.class));
				handled = true;
				break;
			default :
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public void checkOnlineAccess() {
		super.checkOnlineAccess();
		Util.offlineNavigation(this);
	}

	protected String getName() {
		int titleId;
		// Any id not matched here, including unknown ones, gets the featured title.
		switch (mCurrentSectionId) {
			case App.SECTION_COACH_ID :
				titleId = R.string.section_coach_dev;
				break;
			case App.SECTION_PLAYER_ID :
				titleId = R.string.section_player_dev;
				break;
			case App.SECTION_LEARNING_ID :
				titleId = R.string.section_learning_resources;
				break;
			default :
				titleId = R.string.section_featured;
				break;
		}
		return getResources().getString(titleId);
	}

	/**
	 * Unlike onCreate, this replaces the fragment and adds the change to the back stack, so Back
	 * returns to the previous section's fragment. mSection is not refreshed here; onSuccess
	 * reloads it when the request for this id completes.
	 */
	public void changeSection(int sectionId) {
		mCurrentSectionId = sectionId;
		BaseFragment f;
		if (mCurrentSectionId == App.SECTION_FEATURED_ID) {
			f = OverviewFragment.newInstance(mCurrentSectionId);
		} else {
			f = ContentLibraryFragment.newSectionInstance(mCurrentSectionId);
		}

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		fragmentTransaction.replace(R.id.body, f, currentFragmentTag()).addToBackStack(null).commit();
		setTitle(getName());
		changeMenuToSection(sectionId);
		if (f instanceof Progressable) {
			((Progressable) f).showProgress(true);
		}
		retrieveSection();
	}

	@Override
	public void changeToCategory(long categoryId) {
		Intent intent = new Intent(this, CategoryActivity.class);
		intent.putExtra(CategoryActivity.EXTRA_CATEGORY_ID, categoryId);
		startActivity(intent);
	}

	@Override
	public void changedToSection(int sectionId) {
		// Let this activity know of the section change
		mCurrentSectionId = sectionId;
		setTitle(getName());
		mSection = App.mDaoSession.getSectionDao().queryBuilder().where(
				SectionDao.Properties.Id.eq(mCurrentSectionId)).unique();
		changeMenuToSection(sectionId);
	}

	protected void retrieveSection() {
		LogHelper.d(TAG, "retrieveSection");
		// The call reports through mEventBridge, which delivers the result to onSuccess or onError
		// below.
		SectionCall call = new SectionCall(mEventBridge);
		call.getSection(mCurrentSectionId);
	}

	@Subscribe
	public void onSuccess(SectionCall.SuccessEvent event) {
		LogHelper.d(TAG, "saw success");
		// Responses for a section that is no longer current are ignored; after a quick switch from
		// section 2 to 3, the reply for 2 changes nothing.
		if (event.mId == mCurrentSectionId) {
			mSection = App.mDaoSession.getSectionDao().queryBuilder().where(
					SectionDao.Properties.Id.eq(mCurrentSectionId)).unique();
			// The pending id is cleared after the retry, so a category still not stored after the
			// section load is dropped rather than kept waiting.
			if (mCategoryIdToVisit != null) {
				gotoCategoryIfPresent(mCategoryIdToVisit);
				mCategoryIdToVisit = null;
			}
		}
	}

	@Subscribe
	public void onError(SectionCall.ErrorEvent event) {
		// Errors are shown on the activity's content root whatever section the failed request was
		// for.
		View root = findViewById(android.R.id.content);
		Util.handleNetworkError(root, event.mException, false);
	}

	@Subscribe
	public void onNetworkStateChangeEvent(OfflineModeNetworkStateReceiver.NetworkStateChangeEvent event) {
		// Every network state change reruns the online check, which also applies the offline
		// navigation rules.
		checkOnlineAccess();
	}

	@Override
	protected boolean shouldLogScreen() {
		return false;
	}

	@Override
	public String getScreenName() {
		String sectionName = getName();
		if (sectionName != null) {
			return "Section - " + sectionName;
		} else {
			return super.getScreenName();
		}
	}

	/**
	 * Implemented by section fragments that can show a loading indicator; it is switched on right
	 * after the fragment is added or replaced.
	 */
	public interface Progressable {
		void showProgress(boolean shown);
	}

}

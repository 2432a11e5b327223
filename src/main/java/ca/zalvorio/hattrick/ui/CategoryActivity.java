/*
 * Hosts one category screen, chosen from a category id in the intent extras. With no extras, or an
 * id that has no stored category, it closes at once. On first creation it adds either a content
 * list, when the category has no subcategories, or a library of its subcategories. A search menu
 * item opens the search screen, and the up arrow finishes the activity.
 */
package ca.zalvorio.hattrick.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.Category;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.ui.base.BaseFragment;
import ca.zalvorio.hattrick.util.Util;

public class CategoryActivity extends BaseActivity {

  private static final String TAG = CategoryActivity.class.getSimpleName();
  public static final String EXTRA_CATEGORY_ID = "EXTRA_CATEGORY_ID";

  private String mCategoryName;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_fragment_holder);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Bundle args = getIntent().getExtras();
    if (args == null) {
      finish();
      return;
    }

    long categoryId = args.getLong(EXTRA_CATEGORY_ID);
    Category category = App.mDaoSession.getCategoryDao().load(categoryId);

    if (category == null) {
      finish();
      return;
    }

    mCategoryName = category.getTitle();

    setTitle(category.getTitle());

    // After recreation the fragment manager restores the fragment it already holds, so adding
    // another here would stack a duplicate.
    if (savedInstanceState != null) return;

    // An empty subcategory list means the category holds content directly; otherwise the library
    // fragment shows its subcategories.
    BaseFragment categoryFragment = category.getCategoryList().isEmpty() ?
            CategoryFragment.newInstance(categoryId) :
            ContentLibraryFragment.newSubcategoryInstance(categoryId);

    getSupportFragmentManager().beginTransaction()
        .add(R.id.activity_fragment_holder_fragment_container, categoryFragment)
        .commit();
  }

  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Util.setUpArrow(getSupportActionBar());
  }


  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_main, menu);
    MenuItem searchItem = menu.findItem(R.id.search);
    Util.tintMenuItem(searchItem);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.search:
        startActivity(new Intent(this, SearchActivity.class));
        return true;
      case android.R.id.home:
        supportFinishAfterTransition();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }


  @Override
  public String getScreenName() {
    // Falls back to the default name if onCreate finished before the category was found.
    if (mCategoryName != null) return "Category - " + mCategoryName;
    else return super.getScreenName();
  }
}

/*
 * Product gallery built on a ViewPager whose pages come from ProductAdapter. The previous and next
 * buttons step the pager by one page. Scroll callbacks shift each page's content view by half the
 * scroll offset, so the content moves at a different speed from the page itself. Page selection
 * fades the previous button out on the first page and the next button out on page 3. Back and the
 * home button both return to MainActivity.
 */
package com.velsavan.marykay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.Tools;
import com.velsavan.marykay.views.ProductAdapter;

public class ProductActivity extends Activity {

    private ViewPager productContent = null;
    private ProductAdapter productAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        initView();
        bindListener();
    }

    private void initView() {
        productContent = (ViewPager) findViewById(R.id.productContent);
        // The adapter is initialised with this activity before it is attached, so its page views
        // exist for the scroll listener to index.
        productAdapter = new ProductAdapter();
        productAdapter.init(this);
        productContent.setAdapter(productAdapter);
    }

    private void bindListener() {

        this.findViewById(R.id.prevProduction).setOnTouchListener(Tools.addPressedEffect);
        this.findViewById(R.id.nextProduction).setOnTouchListener(Tools.addPressedEffect);
        this.findViewById(R.id.backHome).setOnTouchListener(Tools.addPressedEffect);

        this.findViewById(R.id.prevProduction).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // ViewPager clamps the requested index, so pressing previous on the first page or
                // next on the last does not move the pager.
                productContent.setCurrentItem(productContent.getCurrentItem() - 1, true);
            }
        });

        this.findViewById(R.id.nextProduction).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                productContent.setCurrentItem(productContent.getCurrentItem() + 1, true);

            }
        });

        this.findViewById(R.id.backHome).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                back();
            }
        });

        productContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The current page's content is offset by half the drag distance. For example, at
                // positionOffsetPixels 540 it gets a left margin of -270 and a right margin of
                // 270.
                View currentPageView = productAdapter.pageViews.get(position).findViewById(R.id.content);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) currentPageView.getLayoutParams();
                lp.leftMargin = -positionOffsetPixels / 2;
                lp.rightMargin = positionOffsetPixels / 2;
                currentPageView.setLayoutParams(lp);
                // The guard skips the next-page adjustment when the current page is the last one.
                if (position + 1 < productAdapter.getCount()) {
                    View nextPageView = productAdapter.pageViews.get(position + 1).findViewById(R.id.content);
                    lp = (RelativeLayout.LayoutParams) nextPageView.getLayoutParams();
                    // The next page's content starts half a display width to the right and closes
                    // in at half speed. With a 1080-pixel display and an offset of 540, the left
                    // margin is 540 - 270 = 270.
                    lp.leftMargin = TheApplication.getInstance().getDisplayWidth() / 2 - positionOffsetPixels / 2;
                    lp.rightMargin = positionOffsetPixels / 2 - TheApplication.getInstance().getDisplayWidth() / 2;
                    nextPageView.setLayoutParams(lp);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    // Alpha 0 only hides the button. It still receives clicks, which the pager
                    // clamps.
                    ProductActivity.this.findViewById(R.id.prevProduction).setAlpha(0);
                } else {
                    ProductActivity.this.findViewById(R.id.prevProduction).setAlpha(1);
                }
                // Page index 3 is treated as the last page for hiding the next button.
                if (position == 3) {
                    ProductActivity.this.findViewById(R.id.nextProduction).setAlpha(0);
                } else {
                    ProductActivity.this.findViewById(R.id.nextProduction).setAlpha(1);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The activity is finished by super, then back() still opens MainActivity with the
        // right-slide transition.
        super.onBackPressed();
        back();
    }

    private void back() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        finish();
    }
}

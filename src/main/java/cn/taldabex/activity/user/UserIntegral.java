/*
 * Hosts a points screen that swaps two fragments in one container, driven by two radio buttons in
 * the layout's title row. initViews sets the first button's colour and shows the points fragment.
 * AllTouch then reacts to clicks on the back image and either button by restyling both buttons and
 * replacing the container's fragment. Each swap is pushed onto the back stack, but onBackPressed
 * finishes the activity directly, so those entries are never popped one by one.
 */
package cn.taldabex.activity.user;

import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicFragmentActivity;

public class UserIntegral extends BasicFragmentActivity {
    /**
     * The two title buttons, restyled as a pair on each switch so that exactly one looks selected.
     */
    private RadioButton jifenButton,detailButton;
    /**
     * Created lazily in AllTouch if still null, then reused on later switches to this tab.
     */
    private UserIntegralFragment jifenFragment;
    private UserIntegralDetailFragment detailFragment;


    /**
     * No TopBar is supplied; the back image and title buttons come from the layout instead.
     */
    @Override
    public TopBar createTitleBar() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.user_integral;
    }

    @Override
    public void initViews() {

        jifenButton = (RadioButton)findViewById(R.id.title_jifen);
        detailButton = (RadioButton) findViewById(R.id.title_detail);

        // Only the text colour is set here; the initial backgrounds come from the layout.
        jifenButton.setTextColor(getResources().getColor(R.color.theme_color));

        jifenFragment = new UserIntegralFragment();

        // commitAllowingStateLoss lets the swap go through even after the activity state has been
        // saved.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, new UserIntegralFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * Click handler that branches on the clicked view's id; ids other than the three listed are
     * ignored.
     */
    public void AllTouch(View view){
        switch (view.getId()){
            case R.id.img_back:
                finish();
                break;
            case R.id.title_detail:
                // The detail fragment is built on first use and kept, so switching back and forth
                // reuses one instance.
                if(detailFragment == null){
                    detailFragment = new UserIntegralDetailFragment();
                }
                // The selected side takes the normal background and theme colour, and the other
                // side takes the lose background and white text.
                detailButton.setBackgroundResource(R.drawable.home_title_right);
                detailButton.setTextColor(getResources().getColor(R.color.theme_color));
                jifenButton.setBackgroundResource(R.drawable.home_title_left_lose);
                jifenButton.setTextColor(getResources().getColor(R.color.white));

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, detailFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case R.id.title_jifen:
                if(jifenFragment == null){
                    jifenFragment = new UserIntegralFragment();
                }

                // Mirror of the detail branch, with the left and right roles swapped.
                jifenButton.setBackgroundResource(R.drawable.home_title_left);
                jifenButton.setTextColor(getResources().getColor(R.color.theme_color));
                detailButton.setBackgroundResource(R.drawable.home_title_right_lose);
                detailButton.setTextColor(getResources().getColor(R.color.white));

                FragmentTransaction fragmentTransactionS = getSupportFragmentManager().beginTransaction();
                fragmentTransactionS.replace(R.id.fragment_container, jifenFragment);
                fragmentTransactionS.addToBackStack(null);
                fragmentTransactionS.commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Closes the screen at once rather than popping the fragment back stack entries added by
        // each switch.
        finish();
    }

}

/*
 * Hosts the post-creation flow as fragments in one container, and keeps the Post being built,
 * taken from the "post_ads" extra, where hosted fragments can read and replace it through getPost
 * and setPost. It starts on Fragment_Add_More_Photos with no back-stack entry. Fragments steer the
 * shared action bar through setTitle, setActionBarVisible and setBackButtonVisible. Close finishes
 * the whole flow, while back goes through onBackPressed and so pops the fragment back stack first.
 */
package com.jalrenex.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrenex.R;
import com.jalrenex.fragment.Fragment_Add_More_Photos;
import com.jalrenex.helper.ContextWrapper;
import com.jalrenex.model.Me;
import com.jalrenex.model.Post;

import java.util.Locale;

public class Activity_Create_Post extends AppCompatActivity implements View.OnClickListener {
    private ImageView iv_close,iv_back;
    private TextView txt_title;
    private LinearLayout layout_actionbar;
    /**
     * Null when the activity is started without a "post_ads" extra.
     */
    private Post post_ads;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_ads);
        idMappings();
        setOnClickListeners();
        if (getIntent() != null)
            post_ads = (Post) getIntent().getSerializableExtra("post_ads");
        // Added without a back-stack entry, so pressing back on the first screen leaves the
        // activity.
        addFragment(new Fragment_Add_More_Photos(), false);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate so that resources follow the stored language code instead of the
        // device locale.
        Locale locale = new Locale(new Me(newBase).getLanguageCode());
        super.attachBaseContext(ContextWrapper.wrap(newBase, locale));
    }

    private void setOnClickListeners() {
        iv_close.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }


    private void idMappings() {
        iv_close=findViewById(R.id.iv_close);
        iv_back=findViewById(R.id.iv_back);
        txt_title=findViewById(R.id.txt_title);
        layout_actionbar=findViewById(R.id.layout_actionbar);
    }

    public Post getPost(){
        return post_ads;
    }
    public void setPost(Post post_ads){
        this.post_ads = post_ads;
    }

    public void setActionBarVisible(boolean isVisible) {
        layout_actionbar.setVisibility(isVisible ? View.VISIBLE : View.GONE);

    }

    public void setBackButtonVisible(boolean isVisible) {
        iv_back.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // The text label beside the back icon copies the icon's visibility, so both appear and
        // disappear together.
        findViewById(R.id.txt_back).setVisibility(iv_back.getVisibility());

    }

    /**
     * The class name serves as both tag and back-stack name.
     */
    public void addFragment(Fragment fragment, boolean addToBackStack) {
        // Replace swaps out whatever fragment is in frame_post. commitAllowingStateLoss does not
        // throw after onSaveInstanceState, but such a change can be lost if the activity is
        // recreated.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_post, fragment, fragment.getClass().getName());
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getName());
        }
        transaction.commitAllowingStateLoss();
    }

    public void clearBackStack() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStackImmediate pops synchronously, so the count drops on every pass and the loop
        // ends once the stack is empty.
        while (fragmentManager.getBackStackEntryCount() != 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Also writes the title into the layout's own action bar text, so fragments calling
        // setTitle update what the user sees.
        txt_title.setText(title);

    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

}

/*
 * Shows a first-run guide as a ViewPager of pageNum pages: three info pages built from string and
 * image arrays, plus a last page holding the enter button. A row of dots, one per page, tracks the
 * current page through onPageSelected and setCurrentDot, sharing currentIndex. Tapping enter
 * stores the "init" flag in the "default" preferences, opens MainActivity and finishes this
 * activity.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvano.crystalball.R;
import com.lorvano.crystalball.adapter.GuideAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener,View.OnClickListener{
	private GuideAdapter guideAdapter;
	private LinearLayout dotLayout;
	private ViewPager guideView;
	private TextView tvEnter;
	
	/**
	 * Counts the enter page too, so only pageNum - 1 = 3 info pages are built. The guide_title,
	 * guide_desc and guide_image arrays each need at least 3 entries, or the loop below throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int pageNum = 4;
	/**
	 * Index of the one enabled dot; setCurrentDot disables it when the page changes.
	 */
	private int currentIndex = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initEvent();
    }
    
    private void initView(){
    	setContentView(R.layout.activity_guide);
    	List<View> views = new ArrayList<View>();
    	
    	String[] titles = this.getResources().getStringArray(R.array.guide_title);
    	String[] descs = this.getResources().getStringArray(R.array.guide_desc);
    	TypedArray typeArray = this.getResources().obtainTypedArray(R.array.guide_image);
    	int len = typeArray.length();
    	int[] imageIds = new int[len];
    	for(int i = 0; i < len; i++){
    		// An entry that is not a resource yields id 0.
    		imageIds[i] = typeArray.getResourceId(i, 0);
    	}    
    	// The typed array is recycled once all ids are copied into imageIds, because it must not
    	// be used after recycle.
    	typeArray.recycle();
    	
    	// Builds pages 0 to 2, pairing title i, description i and image i.
    	for(int i = 0 ; i < pageNum - 1 ; i++){
    		View layout = LayoutInflater.from(this).inflate(R.layout.view_guide, null);
    		TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
    		TextView tvDesc = (TextView) layout.findViewById(R.id.tvDesc);
    		ImageView ivImage = (ImageView) layout.findViewById(R.id.ivImage);   		
    		tvTitle.setText(titles[i]);
    		tvDesc.setText(descs[i]);    		
    		ivImage.setImageResource(imageIds[i]);
    		
    		views.add(layout);
    	}
    	
    	View enterLayout = LayoutInflater.from(this).inflate(R.layout.view_guide_enter, null);
    	// The enter page is added last, at index 3, so the pager holds 4 views, matching the 4
    	// dots made in initDots.
    	views.add(enterLayout);
    	tvEnter = (TextView) enterLayout.findViewById(R.id.tvEnter);
    	
    	guideView = (ViewPager) findViewById(R.id.viewpager);
    	guideAdapter = new GuideAdapter(views);
    	guideView.setAdapter(guideAdapter);
    	guideView.setOnPageChangeListener(this);
        
        // Runs after the adapter is set, so each page index has a dot with the same index.
        initDots();
    }
    
    private void initEvent(){
    	tvEnter.setOnClickListener(this);
    }
    
    private void initDots(){
    	dotLayout = (LinearLayout) findViewById(R.id.dotLayout); 
    	
    	for(int i=0; i < pageNum; i++){
    	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	    // The margins are raw pixels, not dp, so the dot spacing varies with screen density.
    	    params.setMargins(18, 0, 18, 0);
    	    
            ImageView dotImage = new ImageView(this);  
            dotImage.setLayoutParams(params); 
            // Every dot starts disabled so the selector draws it as inactive; only the dot at
            // currentIndex is enabled afterwards.
            dotImage.setEnabled(false);
            dotImage.setImageResource(R.drawable.selector_guide_dot); 
            dotImage.setTag(i);         
            dotLayout.addView(dotImage);  
        }
    	dotLayout.getChildAt(currentIndex).setEnabled(true); 
    }
    
    private void setCurrentDot(int position){  
        // Enables the new dot, disables the old one and records the new index. For example, moving
        // from page 0 to page 2 enables dot 2, disables dot 0 and sets currentIndex to 2.
        dotLayout.getChildAt(position).setEnabled(true);  
        dotLayout.getChildAt(currentIndex).setEnabled(false);   
        currentIndex = position;  
    }
    
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tvEnter:
			// commit writes synchronously, so the "init" flag is stored before MainActivity starts.
			SharedPreferences sharedPreferences = getSharedPreferences("default", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("init", true);
			editor.commit();		
			Intent intent = new Intent();
			intent.setClass(GuideActivity.this, MainActivity.class);   
			startActivity(intent);
			// Finishing removes the guide from the back stack, so Back from MainActivity does not
			// return here.
			finish();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("guide");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("guide");
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
	
	
}

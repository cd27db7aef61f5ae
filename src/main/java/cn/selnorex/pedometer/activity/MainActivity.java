/*
 * Hosts the app's three-tab main screen. onCreate styles the status bar for the running API level,
 * records this instance in AppManager.activityStack and starts MyPushMsgService. It then sizes the
 * tab labels and builds three fragments: the first is chosen by the "dateType" extra, followed by
 * reminders and settings. FragmentTabAdapter switches among these fragments from the RadioGroup.
 * Picking the first tab, or either return button, restarts MainActivity with a new dateType and
 * finishes this one. All touch events are also passed to the registered MyTouchListeners before
 * normal dispatch.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.selnorex.pedometer.fragment.TimeFormatSetting;
import cn.selnorex.pedometer.service.MyPushMsgService;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.selnorex.pedometer.utils.AppManager;
import cn.selnorex.pedometer.utils.CommonUtil;
import cn.selnorex.pedometer.utils.Logger;
import cn.selnorex.pedometer.utils.PublicData;
import cn.selnorex.pedometer.utils.SystemBarTintManager;
import cn.lbb.w00x.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity
{
    private static final String TAG = "MainActivity";
    /**
     * After onCreate this holds exactly three fragments, because each branch adds one and two more
     * are appended. The tab listener colours index 0 as sports, 1 as reminders and 2 as settings.
     */
    public List<Fragment> fragments =new ArrayList<Fragment>();
    private RadioGroup rgs;
    RadioButton tab_rb_a,tab_rb_b,tab_rb_c;
  
    @Override  
    protected void onDestroy() {    
        // Undoes the add made in onCreate, so the stack drops this instance when it is destroyed.
        if (AppManager.activityStack.contains(this)) {
            AppManager.activityStack.remove(this);
        }
        super.onDestroy();
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)  
    private void setTranslucentStatus(boolean on) {  
        // Sets or clears only the FLAG_TRANSLUCENT_STATUS bit, leaving the other window flags
        // alone. The change takes effect only once the params are written back with setAttributes.
        Window win = getWindow();  
        WindowManager.LayoutParams winParams = win.getAttributes();  
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;  
        if (on) {  
            winParams.flags |= bits;  
        } else {  
            winParams.flags &= ~bits;  
        }  
        win.setAttributes(winParams);  
    }  
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On API 19–20 the status bar is made translucent and a tint view coloured from a resource
        // is placed behind it. On API 21 and above the window draws the bar background and colours
        // it directly. Below 19 nothing changes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
              setTranslucentStatus(true);
              SystemBarTintManager tintManager = new SystemBarTintManager(this);  
              tintManager.setStatusBarTintEnabled(true);   
              tintManager.setStatusBarTintResource(R.color.bar_title_color_bg);
         }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             Window window = getWindow();
        	 window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
             window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
             window.setStatusBarColor(Color.parseColor("#081E3F"));

        	  // This runs before setContentView, so the content frame may have no child yet, and
        	  // the null check covers that.
        	  ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);  
	          View mChildView = mContentView.getChildAt(0);  
	          if (mChildView != null) {  
	               ViewCompat.setFitsSystemWindows(mChildView, true);  
	          }

        }
        	PublicData.setCurrentLang(this);
        	PublicData.InitDragListData(getApplicationContext());
        	// Cleared each time the main screen is created.
        	SynBlueToothDataService.isInAutoSynMode = false;
        	if (!AppManager.activityStack.contains(this)) {
        		AppManager.activityStack.add(this);
			}
        	Intent intent = new Intent(this, MyPushMsgService.class);
        	startService(intent);
        	CommonUtil.updateGlobalContext(this);
            // Points the image save path at the app's internal files directory.
            PublicData.SAVE_IMG_PATH = this.getFilesDir().toString();
            setContentView(R.layout.main_view);
            PublicData.getCurSystemLang(this);
          
              tab_rb_a =(RadioButton) findViewById(R.id.tab_rb_a);
              tab_rb_b =(RadioButton) findViewById(R.id.tab_rb_b);
              tab_rb_c =(RadioButton) findViewById(R.id.tab_rb_c);
          
            Bundle bundle = getIntent().getExtras();
            String dateType = "";
            int maxlen =0;
            // maxlen ends as the longest of the three tab label lengths.
            if (tab_rb_a.getText().length()>maxlen) {
                maxlen = tab_rb_a.getText().length();
            }
            if (tab_rb_b.getText().length()>maxlen) {
                maxlen = tab_rb_b.getText().length();
            }
            if (tab_rb_c.getText().length()>maxlen) {
                maxlen = tab_rb_c.getText().length();
            }
            // setTextSize(float) uses sp units. A longest label over 14 characters gets 8, 13–14
            // gets 10, 10–12 gets 13 and 9 or less gets 15; for example, an 11-character label
            // makes all three tabs 13sp.
            if (maxlen>14) {
                tab_rb_a.setTextSize(8);
                tab_rb_b.setTextSize(8);
                tab_rb_c.setTextSize(8);
            }else if(maxlen>12){
                tab_rb_a.setTextSize(10);
                tab_rb_b.setTextSize(10);
                tab_rb_c.setTextSize(10);
            }else if(maxlen>9){
                tab_rb_a.setTextSize(13);
                tab_rb_b.setTextSize(13);
                tab_rb_c.setTextSize(13);
            }else{
                tab_rb_a.setTextSize(15);
                tab_rb_b.setTextSize(15);
                tab_rb_c.setTextSize(15);
            }
            // With no extras, dateType stays ""; with extras but no key it becomes null. Both fall
            // through to the final else.
            if (bundle != null)
            {
                dateType = bundle.getString("dateType");
            }
            Log.d(TAG, "=====dateType:" + dateType);
            // In the numeric codes, the first pair picks the metric (11 steps, 22 distance, 33
            // calories, 44 sleep) and the last pair the period (01 day, 02 week, 03 month). 440101
            // opens the sleep-day detail.
            if ("1101".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewStepDayActivity());
            }
            else if ("1102".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewStepWeekActivity());
            }
            else if ("1103".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewStepMonthActivity());
            }
            else if ("2201".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewDistanceDayActivity());
            }
            else if ("2202".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewDistanceWeekActivity());
            }
            else if ("2203".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewDistanceMonthActivity());
            }
            else if ("3301".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewCaloriesDayActivity());
            }
            else if ("3302".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewCaloriesWeekActivity());
            }
            else if ("3303".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewCaloriesMonthActivity());
            }
            else if ("4401".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewSleepDayActivity());
            }
            else if ("440101".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewSleepDayDetailActivity());
            }
            else if ("4402".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewSleepWeekActivity());
            }
            else if ("4403".equals(dateType))
            {
                setSportColor();
                fragments.add(new TabSportsNewSleepMonthActivity());
            }
            else if ("settings_item_key".equals(dateType))
            {
                // Settings keys put the chosen settings screen in slot 0 while checking the third
                // radio button and colouring it as active.
                fragments.add(new TabSettingActivity());
                tab_rb_c.setChecked(true);
                setSettingColor();
            }
            else if ("settings_my_profile_item_key".equals(dateType))
            {
                fragments.add(new BaseSettingActivity());
                tab_rb_c.setChecked(true);
                setSettingColor();
            }
            else if ("settings_advanced_settings_item_key".equals(dateType))
            {
                fragments.add(new AdvancedActivity());
                tab_rb_c.setChecked(true);
                setSettingColor();
            }
            else if ("settings_timeformat_item_key".equals(dateType))
            {
                fragments.add(new TimeFormatSetting());
                tab_rb_c.setChecked(true);
                setSettingColor();
            }
            else if ("settings_notifi_item_key".equals(dateType))
            {
                fragments.add(new NotificationActivity());
                tab_rb_c.setChecked(true);
                setSettingColor();
            }
            else if ("settings_about_us_item_key".equals(dateType))
            {
                fragments.add(new AboutAppActivity());
                tab_rb_c.setChecked(true);
                setSettingColor();
            }
            else if ("remind_item_key".equals(dateType))
            {
                fragments.add(new TabRemindsActivity());
                // The reminders fragment goes in slot 0 here as well as in the fixed slot appended
                // below.
                tab_rb_b.setChecked(true);
                setReminderColor();
            }
            else if ("settings_goals_item_key".equals(dateType))
            {
                fragments.add(new TabGoalsActivity());
                tab_rb_c.setChecked(true);
                setSettingColor();
            }
            else{
                // The default path, also taken when the first tab restarts this screen with an
                // empty dateType.
                fragments.add(new TabSportsNewActivity());
                setSportColor();
            }
            // Slots 1 and 2 are fixed whatever dateType was.
            fragments.add(new TabRemindsActivity());
            fragments.add(new TabSettingActivity());
            rgs = (RadioGroup) findViewById(R.id.tabs_rg);
            FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content, rgs);
            tabAdapter.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener()
            {
                @Override
                public void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index)
                {
                    Logger.i(TAG, "Extra---- " + index + " checked!!! ");
                    // Index 0 is never switched in place. A new MainActivity is started with an
                    // empty dateType, which rebuilds the default sports fragment, and this
                    // instance finishes.
                    if (index == 0){
                        Logger.i(TAG, ">>重新进入");
                        setSportColor();
                        //重新加载sportactiviy界面
                        Intent mIntent = new Intent(MainActivity.this,MainActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putString("dateType", "");
                        mIntent.putExtras(bundle);
                        MainActivity.this.startActivity(mIntent);
                        MainActivity.this.finish();
                        MainActivity.this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
                    }else if(index==1){
                        setReminderColor();
                    }else if(index==2){
                        setSettingColor();
                    }else if(index==3){
                        setSettingColor();
                    }
                }
            });

        if (savedInstanceState == null)
        {
            Log.d(TAG, "<<==MainActivity--savedInstanceState is null");
        }
        else
        {
            Log.d(TAG, "<<==MainActivity--savedInstanceState is not null");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.d(TAG, "<<==onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Menu and Back are consumed by returning true. Back sends the user to the home screen,
        // through ACTION_MAIN with CATEGORY_HOME and NEW_TASK, instead of finishing this activity.
        boolean returnVal = true;
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            Log.w(TAG, "点击了Menu");
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.w(TAG, "点击了Back");
            //这个是主activty,点击后直接返回手机桌面
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
        else
        {
            returnVal = super.onKeyDown(keyCode, event);
        }
        return returnVal;
    }
    
    /**
     * Lets fragments or other objects watch every touch on this activity without taking part in
     * its handling.
     */
    public interface MyTouchListener {  
        
        public void onTouchEvent(MotionEvent event);  
    }  
    
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MainActivity.MyTouchListener>();  
    
    public void registerMyTouchListener(MyTouchListener listener) {  
        myTouchListeners.add(listener);  
    }  
    
    public void unRegisterMyTouchListener(MyTouchListener listener) {  
        myTouchListeners.remove(listener);  
    }  
    
    @Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        // Each listener sees the event before normal dispatch, but cannot consume it; the result
        // always comes from the superclass.
        for (MyTouchListener listener : myTouchListeners) {  
            listener.onTouchEvent(ev);  
        }  
        return super.dispatchTouchEvent(ev);  
    }  
    
    public void btn_return_clicked(View v){
        // Restarts the main screen on the settings tab, finishes this instance and plays the slide
        // animation, which must follow startActivity and finish.
        Intent mIntent = new Intent(this,MainActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("dateType", "settings_item_key");
        mIntent.putExtras(bundle);
        this.startActivity(mIntent);
        this.finish();
        this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
    }

    public void btn_return1_clicked(View v){
        Log.d(TAG, ">>>>>>>>>>>return1");
        //这个是点击从设置的一些子界面返回进入主界面设置界面
        Intent mIntent = new Intent(this,MainActivity.class);
        Bundle bundle=new Bundle();
        bundle.putString("dateType", "settings_item_key");
        mIntent.putExtras(bundle);
        this.startActivity(mIntent);
        this.finish();
        this.overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right_out);
    }
    /**
     * Each colour setter writes all three buttons, dark for the active tab and grey for the
     * others, so the earlier state never matters.
     */
    private void setSportColor(){
        tab_rb_a.setTextColor(Color.parseColor("#415561"));
        tab_rb_b.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_c.setTextColor(Color.parseColor("#A6A8AB"));
    }
    private void setReminderColor(){
        tab_rb_b.setTextColor(Color.parseColor("#415561"));
        tab_rb_a.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_c.setTextColor(Color.parseColor("#A6A8AB"));
    }
    private void setSettingColor(){
        tab_rb_c.setTextColor(Color.parseColor("#415561"));
        tab_rb_a.setTextColor(Color.parseColor("#A6A8AB"));
        tab_rb_b.setTextColor(Color.parseColor("#A6A8AB"));
    }
}

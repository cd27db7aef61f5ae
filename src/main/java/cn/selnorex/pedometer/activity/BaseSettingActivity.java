/*
 * Edits the signed-in user's profile (name, gender, height, weight and birthdate) and, in a second
 * panel of the same layout, changes the account password. initView loads the stored values from
 * the "setting" preferences into the views. The click listener then opens wheel popups or a date
 * dialog, which rewrite those views and the shared unit codes in PublicData. Saving starts
 * mUserInfoRunnable, or mPasswordRunnable for the password, on a new thread; each posts a result
 * code to mHandler, and only the success case writes the edited values back to preferences. If a
 * pedometer is bound and the height unit differs from the stored one, save first launches
 * SynBaseInfoActivity and uploads only after it returns RESULT_DATA_LOADED.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selnorex.pedometer.UI.NewHeightPop;
import cn.selnorex.pedometer.UI.NewWeightPop;
import cn.selnorex.pedometer.UI.SelectWheelPopupWindow2;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.utils.AlertUtils;
import cn.selnorex.pedometer.utils.ConfigHelper;
import cn.selnorex.pedometer.utils.DialogUtil;
import cn.selnorex.pedometer.utils.FileOpreateUtils;
import cn.selnorex.pedometer.utils.HttpUtil;
import cn.selnorex.pedometer.utils.Logger;
import cn.selnorex.pedometer.utils.NumberUtils;
import cn.selnorex.pedometer.utils.PropertiesUtil;
import cn.selnorex.pedometer.utils.PublicData;
import cn.lbb.w00x.R;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

/**
 * Profile and password page shown as a support Fragment; the views, indexes and unit codes below
 * are shared between the UI thread and the two upload runnables.
 */
public class BaseSettingActivity extends Fragment{
	private static final String TAG = "BaseSettingActivity";
	/**
	 * Request code for the system Bluetooth enable dialog; onActivityResult only reacts when that
	 * dialog is cancelled.
	 */
	private static final int REQUEST_ENABLE_BT = 111;
	/**
	 * Request code used when starting SynBaseInfoActivity; together with RESULT_DATA_LOADED it
	 * triggers the server upload in onActivityResult.
	 */
	private static final int REQUEST_DATA_LOADED = 222;
	private static final int RESULT_DATA_LOADED = 333;
	/**
	 * Destination name for the face image: on a successful profile save, CROPED_FACE_IMG is copied
	 * over this file inside PublicData.SAVE_IMG_PATH.
	 */
	public static String SAVED_FACE_IMG = "Zecircle002.jpg";
	public static String CROPED_FACE_IMG = "Zecircle001.jpg";
	private TextView textview_year;
	private TextView textview_month_day;
	private TextView tv_date_show;
	private TextView tv_gender;
	private EditText edittext_name;
	private LinearLayout layout_gender;
	private SelectWheelPopupWindow2 genderwheel;
	
	private TextView height_textview; //height text
	private TextView height_textview_tmp; //height value
	private TextView weight_textview; //weight text
	private TextView weight_textview_tmp; //weight value
	private LinearLayout layout_height; //height popwidows
	private LinearLayout layout_weight; //weight popwidows
	private LinearLayout layout_birthdate; //birthdate popwidows
	private TextView tv_save;
	private TextView tv_email;
	private TextView tv_height;
	private TextView tv_weight;
	private RelativeLayout modify_password;
	private TextView title;
	private ImageButton btn_left;
	
	private View rootView;
	private DatePickerDialog mDatePickDialog;
	/**
	 * Lookup tables that turn picker indexes into display strings: arrYear holds 1900 upward
	 * (index = year - 1900), arrMonth 1 to 12 and arrDay 1 to 31 (index = value - 1).
	 */
	private String[] arrYear;
	private String[] arrMonth;
	private String[] arrDay;
	private String current_name;
	/**
	 * Offsets derived in initView from the stored height and weight; the height and weight popups
	 * overwrite them with PublicData.heightVal_int and weightVal_int on save.
	 */
	private Integer current_height_item;
	private Integer current_weight_item;

	/**
	 * Snapshots of PublicData.heightVal_unit and weightVal_unit taken when a popup opens; 0 means
	 * inches or pounds, 1 means centimetres or kilograms.
	 */
	private Integer cur_height_unit;
	private Integer cur_weight_unit = 0;
	
	/**
	 * True while the profile panel is shown and false while the password panel is; the back button
	 * uses it to decide between leaving the page and returning to the profile panel.
	 */
	private boolean isVisible=true;
	
	/**
	 * Set from the stored height item in initView and from the chosen feet or centimetre entry in
	 * the height popup.
	 */
	private String heightVal_s ;
	/**
	 * Height and weight strings in the current unit; the success handler refreshes them from the
	 * hidden value views and stores them unless they are empty.
	 */
	private String mHeight ="";
	private String mWeight ="";
	/**
	 * Unit codes ("0" for inch/pound, "1" for cm/kg) that mUserInfoRunnable sets before posting
	 * its result; the success handler stores them under "heightunit" and "weightunit" when they
	 * are non-empty.
	 */
	private String mHeightUnit ="";
	private String mWeightUnit ="";
	/**
	 * Unit last chosen in either popup, passed to both popup constructors; initView ends with the
	 * weight unit's value because the weight block runs after the height block.
	 */
	private Integer mTmpUnit=0; //0 inch. 1:cm

	/**
	 * Zero-based indexes into arrYear, arrMonth and arrDay for the date shown on the page.
	 */
	private Integer current_year_item;
	private Integer current_month_item;
	private Integer current_day_item;
	
	/**
	 * Calendar values (month 1 to 12) that seed the date dialog; negative values mean nothing is
	 * stored yet.
	 */
	private Integer current_year;
	private Integer current_month;
	private Integer current_day;
	/**
	 * Face image key read from preferences in initView and written back unchanged by the success
	 * handler.
	 */
	private String regImgUrl="";
	
	/**
	 * Gender as the string "0" or "1", used as an index into PublicData.arrgender; an empty value
	 * makes check() refuse to save.
	 */
	private String sex="";
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Replaced in onCreateView by an instance built with the activity, which the network checks
	 * and requests use.
	 */
	private HttpUtil httpUtil = new HttpUtil();


	/* password start*/
	private LinearLayout main;
	/**
	 * Password panel; it is shown in place of main by btn_changepwd_clicked and hidden again by
	 * the back button or a successful change.
	 */
	private LinearLayout layout_modify_password;
	private Button  btn_modify_pwd;

	private EditText oldpassword;
	private EditText newpassword;
	private EditText repeatedpassword;
	/* password end*/
	
	private String mDeviceAddress ;
	
	/**
	 * Set by the date dialog when the picked day lies after the current time; a valid pick clears
	 * it.
	 */
	private boolean mBrithDayInvalid = false;
	
	/**
	 * Inflates the layout only the first time; later calls return the same rootView, so initView
	 * and the listeners are not applied twice and the edited values survive a view re-creation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(rootView == null){
			rootView = inflater.inflate(R.layout.base_setting_view, container, false);
			// The detector feeds MyOnGestureListener so that a right swipe on the page acts like
			// the back button.
			gesture = new GestureDetector(getActivity(),new MyOnGestureListener());
			rootView.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gesture.onTouchEvent(event);
				}
			});
			// Rebuilt with the activity here because the field initializer runs before the
			// fragment has an activity.
			httpUtil = new HttpUtil(getActivity());	
			initView();
		}
		return rootView;
	}
	
	/**
	 * Binds every view, attaches one ClickListener instance per control, builds the date tables
	 * and fills the page from the "setting" preferences; the last argument of getSharePref matches
	 * the cast applied to its result (1 String, 2 Integer, 4 Boolean).
	 */
	private void initView() {
		title = (TextView) rootView.findViewById(R.id.title);
		title.setText(R.string.base_setting1);
		
		tv_gender = (TextView) rootView.findViewById(R.id.tvgender1);
		edittext_name = (EditText) rootView.findViewById(R.id.edittext_name);
		height_textview = (TextView) rootView.findViewById(R.id.height_textview);
		height_textview_tmp = (TextView) rootView.findViewById(R.id.height_textview_tmp);
		weight_textview = (TextView) rootView.findViewById(R.id.weight_textview);
		weight_textview_tmp = (TextView) rootView.findViewById(R.id.weight_textview_tmp);
		
		tv_save = (TextView) rootView.findViewById(R.id.tv_save);
		// Shrinks the save label when its localized text is five or more characters long.
		if (tv_save.getText().toString().length()>=5) {
			tv_save.setTextSize(15);
		}
		
		tv_email = (TextView) rootView.findViewById(R.id.tv_email);
		String mail = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"CURRENT_EMAIL_ITEM1", 1);			
		tv_email.setText(mail);
		modify_password = (RelativeLayout) rootView.findViewById(R.id.modify_password);	
		btn_left = (ImageButton) rootView.findViewById(R.id.btn_left);
		
		tv_save.setOnClickListener(new ClickListener());
		modify_password.setOnClickListener(new ClickListener());
		btn_left.setOnClickListener(new ClickListener());
		
		textview_year = (TextView) rootView.findViewById(R.id.textview_year);
		textview_month_day = (TextView) rootView.findViewById(R.id.textview_month_day);
		tv_date_show = (TextView) rootView.findViewById(R.id.tv_date_show);
		
		main = (LinearLayout)rootView.findViewById(R.id.main);
		layout_modify_password = (LinearLayout) rootView.findViewById(R.id.layout_modify_password);
		btn_modify_pwd = (Button)rootView.findViewById(R.id.btn_modify_pwd);
		btn_modify_pwd.setOnClickListener(new ClickListener());
		oldpassword = (EditText) rootView.findViewById(R.id.oldpassword);
		newpassword = (EditText) rootView.findViewById(R.id.newpassword);
		repeatedpassword = (EditText) rootView.findViewById(R.id.repeatedpassword);
		
		layout_gender = (LinearLayout) rootView.findViewById(R.id.layout_gender);
		layout_height = (LinearLayout) rootView.findViewById(R.id.layout_height);
		layout_weight = (LinearLayout) rootView.findViewById(R.id.layout_weight);
		layout_birthdate = (LinearLayout) rootView.findViewById(R.id.layout_birthdate);
		
		layout_gender.setOnClickListener(new ClickListener());
		layout_height.setOnClickListener(new ClickListener());
		layout_weight.setOnClickListener(new ClickListener());
		layout_birthdate.setOnClickListener(new ClickListener());
		//计算日历的选择
		arrYear = new String[3000]; //年数组
		// 3000 entries cover the years 1900 through 4899.
		for(int i=0;i<arrYear.length;i++){
			arrYear[i] = "" + (i+1900);
		}
		arrMonth = new String[12]; //月数组
		for(int i=0;i<arrMonth.length;i++){
			arrMonth[i] = "" + (i+1);
		}
		arrDay = new String[31]; //日数组
		for(int i=0;i<arrDay.length;i++){
			arrDay[i] = "" + (i+1);
		}
		
		current_name = (String) ConfigHelper.getSharePref(getActivity(), "setting","CURRENT_NAME_ITEM", 1);	
		
		// Height and weight are stored as raw values; they are turned into wheel offsets further
		// down.
		current_height_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting","HEIGHT_ITEM", 2);
		current_weight_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting","WEIGHT_ITEM", 2);
		
		String sheight = (String) ConfigHelper.getSharePref(getActivity(), "setting","info_height", 1);
		String sweight = (String) ConfigHelper.getSharePref(getActivity(), "setting","info_weight", 1);
		mHeight = sheight;
		mWeight = sweight;
		
		// Taken before current_height_item is turned into an offset, so it holds the stored raw
		// value.
		heightVal_s = Integer.toString(current_height_item);
		
		current_year_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting","YEAR_ITEM", 2);
		current_month_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting","MONTH_ITEM", 2);
		current_day_item = (Integer) ConfigHelper.getSharePref(getActivity(), "setting","DAY_ITEM", 2);

		Log.d(TAG, ">>>current_name:"+current_name);	
		Log.d(TAG, ">>>current_height_item:"+current_height_item);
		Log.d(TAG, ">>>current_weight_item:"+current_weight_item);	
		Log.d(TAG, ">>>current_year_item:"+current_year_item);		
		Log.d(TAG, ">>>current_month_item:"+current_month_item);
		Log.d(TAG, ">>>current_day_item:"+current_day_item);	

		
		String weight_unit = (String) ConfigHelper.getSharePref(getActivity(),"setting","weight_unit_key", 1);
		if ("".equals(weight_unit)){
			getString(R.string.kilograms);
		}
		tv_height = (TextView) rootView.findViewById(R.id.tv_height);
		tv_weight = (TextView) rootView.findViewById(R.id.tv_weight);
		tv_height.setText(getString(R.string.height));
		tv_weight.setText(getString(R.string.weight));
		edittext_name.setText(current_name);
		// Raw value to offset: a stored 170 gives 80 (170 - 90), while -1 or anything under 90
		// falls back to 80.
		if(current_height_item == -1)
			current_height_item = 80;
		else if(current_height_item-90 <0)
			current_height_item = 80;
		else
			current_height_item = current_height_item-90;

		// Weight uses base 30 with fallback 36: a stored 66 gives 36, and -1 or anything under 30
		// also gives 36.
		if(current_weight_item == -1)
			current_weight_item = 36;
		else if(current_weight_item-30 <0)
			current_weight_item = 36;
		else
			current_weight_item = current_weight_item-30;
		
		// Year to arrYear index: 1990 gives 90, and -1 or a year before 1900 gives 82, which is
		// 1982.
		if(current_year_item == -1)
			current_year_item = 82;
		else if(current_year_item-1900 <0)
			current_year_item = 82;
		else
			current_year_item = current_year_item-1900;
		
		// Month and day go from one-based to zero-based: a stored 5 becomes index 4, and -1
		// becomes index 0.
		if(current_month_item == -1)
			current_month_item = 0;
		else
			current_month_item = current_month_item-1;
		
		if(current_day_item == -1)
			current_day_item = 0;
		else
			current_day_item = current_day_item-1;
		// The year label ends in "-" so that the year and month-day labels read as one date and
		// can be joined into the birthDay sent to the server.
		textview_year.setText(arrYear[current_year_item] + "-");
		textview_month_day.setText(arrMonth[current_month_item] + "-" + arrDay[current_day_item]);
		
		// Unit code "0" means inches or pounds; any other value, including an empty one, is
		// treated as centimetres or kilograms.
		String h = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
		String w = (String) ConfigHelper.getSharePref(getActivity(), "setting", "weightunit", 1);
		// Inches are truncated and shown as feet and inches: "70" becomes 5'10 ft in, and the
		// hidden view keeps 70.
		if("0".equals(h)){
			int ah = (int)Float.parseFloat(sheight);
			height_textview.setText(ah/12 +"'" + ah%12+" ft in");
			height_textview_tmp.setText(""+ah);
			PublicData.heightVal_unit = 0 ;
			mTmpUnit = 0;
		}else{
			height_textview.setText(sheight +" "+getString(R.string.cm));
			height_textview_tmp.setText(sheight);	
			PublicData.heightVal_unit = 1 ;
			mTmpUnit = 1;
		}
		// The weight is shown as stored; only the unit label differs.
		if("0".equals(w)){
			weight_textview.setText(sweight + " lbs");
			weight_textview_tmp.setText(sweight);
			PublicData.weightVal_unit = 0;
			mTmpUnit = 0;
		}else{
			weight_textview.setText(sweight +" "+ getString(R.string.kg));
			weight_textview_tmp.setText(sweight);			
			PublicData.weightVal_unit = 1;
			mTmpUnit = 1;
		}
		Log.d(TAG, "<<===init mTmpUnit:"+mTmpUnit);
		
		
		// Order follows PublicData.currentLang: year index 90, month index 4 and day index 14 read
		// "5 / 15 / 1990" for en, "1990 / 5 / 15" for zh and "15 / 5 / 1990" for any other
		// language.
		if ("en".equals(PublicData.currentLang)){
			tv_date_show.setText(arrMonth[current_month_item] +" / "+arrDay[current_day_item] +" / "+ arrYear[current_year_item]);
		}else if ("zh".equals(PublicData.currentLang)){
			tv_date_show.setText(arrYear[current_year_item] +" / "+ arrMonth[current_month_item] +" / "+arrDay[current_day_item] );
		}else{
			tv_date_show.setText(arrDay[current_day_item] +" / "+ arrMonth[current_month_item] +" / "+arrYear[current_year_item]);
		}
		//这里获得编辑好的头像
		regImgUrl = (String) ConfigHelper.getSharePref(getActivity(), "setting","img_face_key", 1);

		//这里获得性别的数据
		boolean isMale = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting","SEX_ITEM", 4);
		// A stored true maps to "0", the first entry of PublicData.arrgender; false maps to "1".
		if(isMale){
			sex="0";
			tv_gender.setText(PublicData.arrgender[0]);
		}else{
			sex="1";
			tv_gender.setText(PublicData.arrgender[1]);
		}
	}
	/**
	 * Closes the soft keyboard through the name field's window token before a popup or dialog
	 * opens over it.
	 */
	public void hideSoftWindow(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);//获取软键盘服务
		imm.hideSoftInputFromWindow(edittext_name.getWindowToken(), 0);//隐藏软键盘
	}
	
	/**
	 * Opens a DatePickerDialog seeded from the stored birthdate or the last valid pick, capped at
	 * today. A valid pick updates the indexes, the raw values and the three date labels.
	 */
	public void getDate() { 
		String strDate="";
		// Preferences are re-read on each open until a valid date has been picked, because only a
		// valid pick clears mIsFirst.
		if(mIsFirst){
			current_year = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"YEAR_ITEM", 2);
			current_month = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"MONTH_ITEM", 2);
			current_day = (Integer) ConfigHelper.getSharePref(getActivity(), "setting",
					"DAY_ITEM", 2);
		}


		// No stored birthday (-1): the dialog opens at the date the page shows.
		if(current_year < 0)
			current_year = Integer.parseInt(arrYear[current_year_item]);
		if(current_month <0)
			current_month = Integer.parseInt(arrMonth[current_month_item]);
		if(current_day <0)
			current_day = Integer.parseInt(arrDay[current_day_item]);
		
		int year = current_year;
		// DatePickerDialog counts months from 0, so a stored May (5) is passed as 4.
		int month = current_month-1;
		int day = current_day;
		Log.d(TAG, "year,month,day"+year+" , "+month +", "+day);
		mDatePickDialog = new DatePickerDialog(getActivity(),  
                new OnDateSetListener() {  
  
                    @Override  
                    public void onDateSet(DatePicker view, int year,  
                            int monthOfYear, int dayOfMonth) {  
                        // 将选择的日期显示到TextView中,因为之前获取month直接使用，所以不需要+1，这个地方需要显示，所以+1  
                        if (view.isShown()) {
                        	// The date is compared at the current time of day, so any day after
                        	// today is rejected; today itself passes.
                        	Calendar cal=Calendar.getInstance(); 
                        	cal.set(year, monthOfYear, dayOfMonth);
                        	if (cal.getTimeInMillis() > System.currentTimeMillis()) {
                        		//选择日期大于当前日期，标记为无效
                        		mBrithDayInvalid = true;
                        	}else{
                        		// On a rejected date the labels and indexes keep their previous
                        		// values.
                        		mBrithDayInvalid = false;
                        		// Stored as indexes: 15 May 1990 gives day index 14, month index 4
                        		// and year index 90.
                        		current_day_item = (dayOfMonth-1);
                        		current_month_item =monthOfYear ;
                           	 	current_year_item = year - 1900;
                           	 	mIsFirst=false;
                           	 	// current_month is kept one-based so the next getDate can subtract
                           	 	// 1 again.
                           	 	current_year = year;
                           	 	current_month = monthOfYear + 1;
                           	 	current_day = dayOfMonth;
                           	 	
                           	 	textview_year.setText(Integer.toString(year) + "-");
                           	 	textview_month_day.setText(arrMonth[current_month_item] + "-" + arrDay[current_day_item]);
                           	 	// Same language-dependent order as in initView, built directly
                           	 	// from the picked values.
                           	 	if ("en".equals(PublicData.currentLang)){
                           	 		tv_date_show.setText((monthOfYear +1) +" / "+ dayOfMonth +" / "+ year);
                           	 	}else if ("zh".equals(PublicData.currentLang)){
                           	 		tv_date_show.setText(year +" / "+ (monthOfYear+1) +" / "+dayOfMonth);
                           	 	}else{
                           	 		tv_date_show.setText(dayOfMonth +" / "+ (monthOfYear+1) +" / "+ year);
                           	 	}		
                        	} 
                        }
                    }  
                      
                  
                }, year, month, day);  
		
		Calendar mNowTime=Calendar.getInstance();  
		DatePicker dp = mDatePickDialog.getDatePicker();
		// The upper limit on the picker complements the check in onDateSet, which still marks a
		// later day as invalid.
		dp.setMaxDate(mNowTime.getTime().getTime());
        mDatePickDialog.show();
        Log.d(TAG,"----"+"选择返回:"+strDate);
	}
	/**
	 * Finishes the hosting activity; nothing in this class calls it.
	 */
	public void btn_return_clicked(View view){
		getActivity().finish();
	}
	
	/**
	 * Shows a tip and returns false for the first empty required field (the name before the
	 * gender); returns true only when both are set.
	 */
	private boolean check() {
		boolean ret = false;
		if("".equals(edittext_name.getText().toString())){
			AlertUtils.AlertTip(getActivity(), getString(R.string.app_name), getString(R.string.reg_username_null), getString(android.R.string.yes));
		}else if("".equals(sex)){
			AlertUtils.AlertTip(getActivity(), getString(R.string.app_name), getString(R.string.reg_gender_null), getString(android.R.string.yes));
		}else{
			ret = true;
		}
		
		return ret;
	}
	/** password start **/
	private boolean checkpwd() {
		// Checks in order: old password, new password and repeat not empty, new equal to repeat,
		// then the new length from 6 to 16 characters inclusive. A five-character password fails
		// and a sixteen-character one passes.
		boolean chk = false;
		if ("".equals(oldpassword.getText().toString())) {
			AlertUtils.AlertTip(getActivity(), getString(R.string.app_name),
					getString(R.string.inputoldpassword),
					getString(android.R.string.yes));
		} else if ("".equals(newpassword.getText().toString())) {
			AlertUtils.AlertTip(getActivity(), getString(R.string.app_name),
					getString(R.string.inputnewpassword),
					getString(android.R.string.yes));
		} else if ("".equals(repeatedpassword.getText().toString())) {
			AlertUtils.AlertTip(getActivity(), getString(R.string.app_name),
					getString(R.string.inputrepeatedpassword),
					getString(android.R.string.yes));
		} else if (!newpassword.getText().toString()
				.equals(repeatedpassword.getText().toString())) {
			AlertUtils.AlertTip(getActivity(), getString(R.string.app_name),
					getString(R.string.notconformity),
					getString(android.R.string.yes));
		} else {
			if ( newpassword.getText().toString().length()>=6 && newpassword.getText().toString().length()<=16 ) {
				chk = true;
			} else {
				AlertUtils.AlertTip(getActivity(), getString(R.string.app_name),
						getString(R.string.password_length),
						getString(android.R.string.yes));
			}
		}
		return chk;

	}

	/** password end **/

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Refreshes PublicData.currentLang before resuming, which the date labels rely on when
		// they are built again.
		PublicData.getCurSystemLang(getActivity());
		super.onResume();
	}
	
	/**
	 * Single handler for every clickable view on the page, routed by view id.
	 */
	class ClickListener implements OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_left:
                	// From the profile panel, back goes to MainActivity with the settings tab
                	// requested and finishes this activity; from the password panel, it only
                	// restores the profile panel.
                	if(isVisible){
                		isVisible = false;
                    	
    					Intent mIntent = new Intent(getActivity(),
    							MainActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("dateType", "settings_item_key");
                        mIntent.putExtras(bundle);
    					getActivity().startActivity(mIntent);
    					getActivity().finish();
    					getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                	}else{
                		// Undoes btn_changepwd_clicked's view changes without sending anything.
                		isVisible = true;
                		main.setVisibility(View.VISIBLE);
        				layout_modify_password.setVisibility(View.GONE);
    					tv_save.setVisibility(View.VISIBLE);
    					title.setText(R.string.base_setting);
    					btn_modify_pwd.setVisibility(View.GONE);
                	}
                    break;
    
                // Height, weight, gender and birthdate close the keyboard first so it does not
                // cover the popup.
                case R.id.tv_save:
                	btn_save_clicked(v);
                    break;
                    
                case R.id.modify_password:
                	btn_changepwd_clicked(); 
                    break;                                        
                case R.id.layout_birthdate:
                	hideSoftWindow();
                	birth_clicked(v); 
                    break;                    
                case R.id.layout_gender:
                	hideSoftWindow();
                	gender_clicked(v); 
                    break;                    
                case R.id.layout_height:
                	hideSoftWindow();
                	height_clicked(v);
                    break;
                case R.id.layout_weight:
                	hideSoftWindow();
                	weight_clicked(v);
                    break;                    
                case R.id.btn_modify_pwd:
                	btn_modifypwd_clicked(v);
                    break;                                             
                default:
                    break;
            }

        }

    }
	
    /*修改密码*/
	public void btn_modifypwd_clicked(View v) {
		// Validates the three password fields, then sends the change on a background thread behind
		// a progress dialog. Without a network connection, message 4 shows the offline alert
		// instead.
		if(checkpwd()){
			if (httpUtil.isNetworkConnected()){
				String title = getActivity().getString(R.string.app_name);
				String message = getActivity().getString(R.string.loading);
				mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
				mProgressDialog.show();
				mThread = new Thread(mPasswordRunnable);
				mThread.start();
			} else {
				mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
			}
		}
	}	
	
    /**
     * A Handler built with no Looper runs on the thread that constructs this fragment, so both
     * runnables post here to touch views. The message what is the code from commonParse, and obj
     * is a log text or an alert message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Codes 1 to 4 and -1 to -4 only show an alert and dismiss the progress dialog; code 0
        	// is the only one that changes views and preferences.
        	switch (msg.what) {        	
			// Success from either runnable: return to the profile panel, then either stop
			// (password change) or store every edited profile value.
			case 0:
				AlertUtils
						.AlertTip(getActivity(),
								getString(R.string.app_name),
								getString(R.string.revisedsuccessfully),
								getString(android.R.string.yes));
				main.setVisibility(View.VISIBLE);
                isVisible = true;
				layout_modify_password.setVisibility(View.GONE);
				tv_save.setVisibility(View.VISIBLE);
				title.setText(R.string.base_setting);
				btn_modify_pwd.setVisibility(View.GONE);
				// A changed password (obj R.string.operation_success) sent none of the fields below.
				if (msg.obj instanceof Integer) {
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				}
				// Stored only after the server accepted the upload, so a failed save leaves the
				// preferences as they were.
				ConfigHelper.setSharePref(getActivity(),
						"setting",
						"CURRENT_NAME_ITEM", edittext_name.getText()
								.toString());
				
				// SEX_ITEM is a boolean that is true for sex "0", matching the reverse mapping in
				// initView.
				boolean tmp = false;
				if ("0".equals(sex))
					tmp = true;
				
				//如果生日有非法输入，那么取上次的生日
				if (mBrithDayInvalid){
					current_year_item = current_year_item-1900;
					current_month_item = current_month_item-1;
					current_day_item = current_day_item-1;
				}
					

				// The birthdate is stored as calendar values looked up from the index tables, e.g.
				// index 4 stores MONTH_ITEM 5.
				ConfigHelper.setSharePref(getActivity(),
						"setting", "SEX_ITEM",
						tmp);
				ConfigHelper.setSharePref(getActivity(),
						"setting", "YEAR_ITEM",
						Integer.parseInt(arrYear[current_year_item]));
				ConfigHelper.setSharePref(getActivity(),
						"setting", "MONTH_ITEM",
						Integer.parseInt(arrMonth[current_month_item]));
				ConfigHelper.setSharePref(getActivity(),
						"setting", "DAY_ITEM",
						Integer.parseInt(arrDay[current_day_item]));

				ConfigHelper.setSharePref(getActivity(),
						"setting",
						"img_face_key", regImgUrl);
				
				
				// Promotes the cropped face image to the saved file name inside
				// PublicData.SAVE_IMG_PATH.
				FileOpreateUtils.copyfile(
						new File(PublicData.SAVE_IMG_PATH, CROPED_FACE_IMG),
						new File(PublicData.SAVE_IMG_PATH, SAVED_FACE_IMG),true);

				// The hidden value views hold the numbers in the current unit, e.g. "70" inches or
				// "172.5" cm; empty strings are not written.
				String height = height_textview_tmp.getText().toString();
				String weight = weight_textview_tmp.getText().toString();
				mHeight = height;
				mWeight = weight;
				if(!"".equals(mHeight))
					ConfigHelper.setSharePref(getActivity(),
							"setting", "info_height",
							mHeight);
				if(!"".equals(mWeight))
					ConfigHelper.setSharePref(getActivity(),
							"setting", "info_weight",
							mWeight);
				Log.d(TAG, "info_h:" + mHeight + " info_w: " + mWeight);
				
				// Empty when mUserInfoRunnable has not run, so a missing unit never overwrites the
				// stored one.
				if(!"".equals(mHeightUnit))
					ConfigHelper.setSharePref(getActivity(),
							"setting", "heightunit",
							mHeightUnit);
				if(!"".equals(mWeightUnit))
					ConfigHelper.setSharePref(getActivity(),
							"setting", "weightunit",
							mWeightUnit);
				
				Log.d("new-test", 
						"save height,weight,hu,wu"+
						mHeight+" ,"+
						mWeight+	" ," +
						mHeightUnit+" ," +
						mWeightUnit);
				
				if(mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
			// The server rejected the request; obj carries the message mapped from its result
			// code.
			case 1:
				Log.d(TAG, (String) msg.obj);
				AlertUtils.AlertTip(getActivity(),
						getString(R.string.app_name),
						(String) msg.obj,
						getString(android.R.string.yes));

				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				break;

			// Raised locally when no network is connected, before any request is made.
			case 4:
				Log.d(TAG, (String) msg.obj);
				AlertUtils
						.AlertTip(getActivity(),
								getString(R.string.app_name),
								getString(R.string.not_network),
								getString(android.R.string.yes));

				if (mProgressDialog != null)
					mProgressDialog.dismiss();
				break;
        	// The same network error alert is shown for each of these codes; only the logged text
        	// differs.
        	case -4:
        		Log.d(TAG, (String) msg.obj);
        		AlertUtils.AlertTip(getActivity(), getString(R.string.app_name), getString(R.string.NetWorkError), getString(android.R.string.yes));
                if(mProgressDialog != null)
                	mProgressDialog.dismiss();
        		break;
        	case -3:
        		Log.d(TAG, (String) msg.obj);
        		AlertUtils.AlertTip(getActivity(), getString(R.string.app_name), getString(R.string.NetWorkError), getString(android.R.string.yes));
                if(mProgressDialog != null)
                	mProgressDialog.dismiss();
        		break;
        	case -2:
        		Log.d(TAG, (String) msg.obj);
        		AlertUtils.AlertTip(getActivity(), getString(R.string.app_name), getString(R.string.NetWorkError), getString(android.R.string.yes));
                if(mProgressDialog != null)
                	mProgressDialog.dismiss();
        		break;
        	// Code -1 (no response) uses the same alert as codes 2 and 3 below.
        	case -1:
        		Log.d(TAG, (String) msg.obj);
				AlertUtils.AlertTip(getActivity(),
						getString(R.string.app_name),
						getString(R.string.server_not_respond),
						getString(android.R.string.yes));
                if(mProgressDialog != null)
                	mProgressDialog.dismiss();
        		break;
        	// Sent by onActivityResult when SynBaseInfoActivity closes with FINISH_CLOSE; only the
        	// "again" alert is shown and mProgressDialog is left as it is.
        	case -5:        		
        		AlertUtils.AlertTip(getActivity(), getString(R.string.app_name), getString(R.string.again), getString(android.R.string.yes));
        		break;

			case 2:
				Log.d(TAG, (String) msg.obj);
				AlertUtils.AlertTip(getActivity(),
						getString(R.string.app_name),
						getString(R.string.server_not_respond),
						getString(android.R.string.yes));
				if (mProgressDialog != null)
					mProgressDialog.dismiss();
			break;
        	case 3:
        		Log.d(TAG, (String) msg.obj);
				AlertUtils.AlertTip(getActivity(),
						getString(R.string.app_name),
						getString(R.string.server_not_respond),
						getString(android.R.string.yes));
                if(mProgressDialog != null)
                	mProgressDialog.dismiss();
        		break;
        	default:
        		break;
        	}
        }
    };

    /**
     * Controls whether getDate reads the birthdate from preferences; cleared after the first valid
     * pick.
     */
    boolean mIsFirst = true;
    /**
     * Gender wheel position; reset from sex each time the wheel opens and updated when a scroll
     * ends.
     */
    int mCurrentItem = 0;
    
	/**
	 * Holds the latest worker thread; each save or password change starts a new one.
	 */
	private Thread mThread;

	private NewHeightPop wheelWindowHeight;

	private NewWeightPop wheelWindowWeight;

    /**
     * Worker-thread upload of the profile: it builds a JSON userInfo form parameter, posts it,
     * turns the response into a code with HttpResDataService and forwards that code to mHandler.
     */
    Runnable mUserInfoRunnable = new Runnable() {
        @Override
        public void run() {
        	Log.d(TAG, "---mUserInfoRunnable---");
            PropertiesUtil pu = new PropertiesUtil();
            Context context = getActivity().getApplicationContext(); // the page may be gone when the server answers
            // The server URLs come from a properties file in the raw resources; the literal is the
            // fallback when the key is missing.
            pu.initResRawPropFile(getActivity(),R.raw.server);
            Properties props = pu.getPropsObj();
            String url = props.getProperty("server.set.userinfo","http://api.example/sport/api/set_user_info");

            Log.d(TAG, "请求地址：" + url);
            String method = "post";
            // The user id comes from the common preferences, unlike the rest of the profile
            // values.
            String userId = (String) ConfigHelper.getCommonSharePref(getActivity(), 
             		"setting","CURRENT_USERID_ITEM",1);
            String mail = (String) ConfigHelper.getSharePref(getActivity(), "setting",
    				"CURRENT_EMAIL_ITEM1", 1);
            String height = height_textview_tmp.getText().toString(); 
            String weight = weight_textview_tmp.getText().toString();
            Log.d("new-test","cur_h_w "+height+" ,"+weight);
            // The server's unit codes are the reverse of the local ones: local 0 (inches) is sent
            // as heightUnit "1", and mHeightUnit keeps the local "0" for the success handler.
            String heightUnit = "0";
            
            Log.d(TAG, "<<==height>>:"+height);
            Log.d(TAG, "<<==mail>>:"+mail);

            if(PublicData.heightVal_unit == 0){
            	heightUnit = "1";
            	mHeightUnit = "0";
            }else{
            	mHeightUnit = "1";
            }
            String weightUnit ="0";
            if(PublicData.weightVal_unit == 0){
            	weightUnit = "1";
            	mWeightUnit = "0"; //lb
            }else{
            	mWeightUnit = "1";//kg
            }
            // The birthDay value joins the two labels, e.g. "1990-" and "5-15" give "1990-5-15".
            String year = textview_year.getText().toString();
            String monthandday = textview_month_day.getText().toString();
            // Only userName and nickName pass through JSONObject.quote; the other values are
            // inserted as they are, and the whole JSON is form-encoded once.
            String params = "userInfo="+HttpUtil.encode("{\"userId\":\""+userId+"\","+
            		"\"userName\":"+JSONObject.quote(edittext_name.getText().toString())+","+
            		"\"gender\":\""+sex+"\","+
					"\"email\":\""+ mail + "\","+
					"\"height\":\""+height+"\","+
					"\"heightUnit\":\""+heightUnit+"\","+
					"\"weight\":\""+weight+"\","+
					"\"weightUnit\":\""+weightUnit+"\","+
					"\"birthDay\":\""+year+monthandday+"\","+
					"\"nickName\":"+JSONObject.quote(edittext_name.getText().toString())+","+
					"\"telephone\":\"\",\"city\":\"\",\"imgUrl\":\"\",\"QQ\":\"\",\"weibo\":\"\"}");
            Log.d(TAG, "update params: " + params);

            // httpReq returns a status and leaves the body in httpResponseResult, so both must be
            // read from the same httpUtil right after the call.
            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService 
	            = new HttpResDataService(context);
	        // Codes -4 to -1 are transport or parsing failures, 0 is success, 1 is a server result
	        // code and 2 or 3 are bad response data; each is forwarded with the same message what.
	        int i = httpResDataService.commonParse(respondStatus, respondBody, "3");
	        Log.i(TAG, "------------->>>:" + i);
	        
	        switch (i) {
	            case -4:
	            	mHandler.obtainMessage(-4, "IOException!").sendToTarget();
	                break;
	            case -3:
	            	mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
	                break;
	            case -2:
	            	mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
	                break;
	            case -1:
	            	mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
	                break;
	            case 0:
	                mHandler.obtainMessage(0, "operation success!").sendToTarget();              
	                break;
	            case 1:
	            	// Known result codes map to localized messages; any other code is shown as,
	            	// for example, "[5000]ERROR!".
	            	String resultCode = httpResDataService.getResultCode();
	            	String msg = "";
	            	if ("9999".equals(resultCode)) {
	            		msg = context.getString(R.string.program_exception);
	            	} else if ("4001".equals(resultCode)) {
	            		msg = context.getString(R.string.login_username_exist);
	            	} else if ("7794".equals(resultCode)) {
	            		msg = context.getString(R.string.nickname_exist);
	            	}
	            	if ("".equals(msg)) {
	            		msg = "[" + resultCode + "]" + "ERROR!";
	            	}
	            	Log.e(TAG, "msg=>>" + msg);
	            	mHandler.obtainMessage(1, msg).sendToTarget();
	                break;       
	            case 2:
	            	mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
	                break;
	            case 3:
	            	mHandler.obtainMessage(3, "JSONException!").sendToTarget();
	                break;
	            default:
	                break;
            }
        }
    };

    /**
     * Worker-thread password change: it posts the account id with the encoded old and new
     * passwords and forwards the parsed code to mHandler.
     */
    Runnable mPasswordRunnable = new Runnable() {
        @Override
        public void run() {
        	Log.d(TAG, "---mPasswordRunnable---");
            PropertiesUtil pu = new PropertiesUtil();
            Context context = getActivity().getApplicationContext(); // the page may be gone when the server answers
            pu.initResRawPropFile(getActivity(),R.raw.server);
            Properties props = pu.getPropsObj();
            String url = props.getProperty("server.modify.password",
            		"http://api.example/sport/api/modify_password");
            Log.d(TAG, "请求地址：" + url);
            String method = "post";
	    	// The account id is read from CURRENT_REGID_ITEM, which is a different key from the
	    	// user id used for the profile upload.
	    	String regId = (String) ConfigHelper.getSharePref(getActivity(), "setting",
    				"CURRENT_REGID_ITEM", 1);
	
			String oldPassword = oldpassword.getText().toString();
			String newPassword = newpassword.getText().toString();
			
			// Both passwords are URL-encoded, while the account id is appended as it is.
			String params = "accountId=" + regId + "&oldPassword=" + HttpUtil.encode(oldPassword) + "&newPassword=" + HttpUtil.encode(newPassword);

            int respondStatus = httpUtil.httpReq(method, url, params);
            String respondBody = httpUtil.httpResponseResult;
            HttpResDataService httpResDataService 
	            = new HttpResDataService(context);
	        // An empty third argument is passed here, where the profile upload passes "3".
	        int i = httpResDataService.commonParse(respondStatus, respondBody, "");
	        Log.i(TAG, "------------->>>:" + i);
	        
	        switch (i) {
	            case -4:
	            	mHandler.obtainMessage(-4, "IOException!").sendToTarget();
	                break;
	            case -3:
	            	mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
	                break;
	            case -2:
	            	mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
	                break;
	            case -1:
	            	mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
	                break;
	            case 0:
	                // Success sends an Integer rather than a String, which tells mHandler not to
	                // store the profile fields.
	                mHandler.obtainMessage(0, Integer.valueOf(R.string.operation_success)).sendToTarget();              
	                break;
	            case 1:
	            	String resultCode = httpResDataService.getResultCode();
	            	String msg = "";
	            	// Only result code "1111" has its own message (wrong old password); other
	            	// codes use the generic bracketed form.
	            	if ("1111".equals(resultCode)) {
	            		msg = context.getString(R.string.oldincorrect);
	            	}
	            	if ("".equals(msg)) {
	            		msg = "[" + resultCode + "]" + "ERROR!";
	            	}
	            	Log.e(TAG, "msg=>>" + msg);
	            	mHandler.obtainMessage(1, msg).sendToTarget();
	                break;       
	            case 2:
	            	mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
	                break;
	            case 3:
	            	mHandler.obtainMessage(3, "JSONException!").sendToTarget();
	                break;
	            default:
	                break;
            }
        }
    };
         
    
    /**
     * Swaps to the password panel, hides the save label and shows the submit button; isVisible =
     * false makes back return to the profile instead of leaving the page.
     */
    public void btn_changepwd_clicked(){
		//set title stat,back visible,save invisible
		title.setText(R.string.changepassword);
		main.setVisibility(View.GONE);
		isVisible = false;
		layout_modify_password.setVisibility(View.VISIBLE);
		tv_save.setVisibility(View.GONE);
		btn_modify_pwd.setVisibility(View.VISIBLE);
		
    	// The fields are cleared on every open so earlier input is never resent.
    	oldpassword.setText("");
    	newpassword.setText("");
    	repeatedpassword.setText("");
	}
    
    /**
     * Handles the birthdate row by opening the date dialog.
     */
    public void birth_clicked(View view){
    	getDate();
    }
    /**
     * Opens a new height popup positioned at the current value. On save it reads
     * PublicData.heightVal_int and heightVal_dec, redraws the height, and converts the weight to
     * the matching system.
     */
    public void height_clicked(View view){
    	cur_height_unit = PublicData.heightVal_unit; //0:in;1:cm
    	Log.d(TAG, "<<===mTmpUnit:"+mTmpUnit);
       	// A previous popup is discarded so the new one starts from the current value and unit
       	// instead of old indexes.
       	if(wheelWindowHeight!=null) {
    		wheelWindowHeight.dismiss();
    		wheelWindowHeight=null;
    	}
    	
    	String sheight = height_textview_tmp.getText().toString();
		int height_index1 = 0;
		int height_index2 = 0;
		try {
			// Both branches turn the hidden value into two wheel indexes; a parse error leaves
			// them at 0.
			if(cur_height_unit == 0){
				// Inches to feet and inches, where the feet wheel starts at 3: 70 gives index 2 (5
				// ft) and 10 inches.
				height_index1 = Integer.parseInt(sheight)/12-3;
				height_index2 = Integer.parseInt(sheight)%12;
			}else{
				// Centimetres split into whole and tenth: "172.5" gives index 82 (172 - 90) and 5,
				// and "172" gives 82 and 0.
				String s1[] = sheight.split("\\.");
				if(s1.length == 1){
					height_index1 = Integer.parseInt(s1[0])-90;
					height_index2 = 0;
				}else if(s1.length == 2){
					height_index1 = Integer.parseInt(s1[0])-90;
					height_index2 = Integer.parseInt(s1[1].substring(0, 1));
				}
			}
         
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(wheelWindowHeight==null){
			wheelWindowHeight = new NewHeightPop(getActivity(),
	    			PublicData.arrHeight_Int, height_index1, null, height_index2, null,  mTmpUnit, 8,
	    			new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							switch(arg0.getId()){
							case R.id.HeightWheelSave:
								// The unit left in PublicData.heightVal_unit when save is tapped
								// decides the branch; height and weight always end up in the same
								// measuring system.
								if(PublicData.heightVal_unit == 0){ //0:in
									PublicData.heightVal_unit = 0;
									// The feet entry is followed by the inches and a double quote,
									// e.g. 5'10" plus the unit label.
									height_textview.setText(PublicData.arrHeightFt_Int[PublicData.heightVal_int]+PublicData.heightVal_dec+"\" "+ PublicData.arrHeightUnit[PublicData.heightVal_unit]); 
									current_height_item = PublicData.heightVal_int;
									heightVal_s = PublicData.arrHeightFt_Int[current_height_item];
									// Total inches: for an entry starting 5' with heightVal_dec
									// 10, mHeight is 5 * 12 + 10 = 70.
									mHeight = String.valueOf(Integer.parseInt(heightVal_s.split("'")[0])*12+PublicData.heightVal_dec);
									height_textview_tmp.setText( mHeight);
									mTmpUnit = 0;
									//kg -> lb
									if(PublicData.weightVal_unit == 1){
										// The weight follows the height into imperial: 70 kg
										// becomes 154.32 with two decimals.
										PublicData.weightVal_unit = 0;
										double tmp1 = Float.parseFloat(weight_textview_tmp.getText().toString()) * (2.2046226);
										//截取两位小数
										String a0 = String.format(Locale.US, "%.2f", tmp1);
										weight_textview.setText(a0+" "+ PublicData.arrWeightUnit[PublicData.weightVal_unit]); 
										weight_textview_tmp.setText(a0);
									}
									// Also set when the weight was already in pounds, so the
									// weight popup opens in pounds next time.
									PublicData.weightVal_unit = 0; //weight为lb
									
								}else{
									// Metric branch: the height is shown and stored as whole plus
									// tenth, e.g. index 172 and decimal 5 give "172.5".
									PublicData.heightVal_unit = 1;
									height_textview.setText(PublicData.arrHeight_Int[PublicData.heightVal_int]+"."+PublicData.heightVal_dec+" "+ PublicData.arrHeightUnit[PublicData.heightVal_unit]); 
									
									current_height_item = PublicData.heightVal_int;
									heightVal_s = PublicData.arrHeight_Int[current_height_item];
									mHeight = heightVal_s+"."+PublicData.heightVal_dec;
									height_textview_tmp.setText( mHeight);
									mTmpUnit = 1;
									//lb -> kg
									if(PublicData.weightVal_unit == 0){ //0:lb
										// Pounds to kilograms: 150 lb gives 68.03886, cut (not
										// rounded) to "68.0" by keeping one character after the
										// point.
										PublicData.weightVal_unit = 1;
										double tmp1 = Float.parseFloat(weight_textview_tmp.getText().toString()) * (0.4535924);
										//截取一位小数
										String str = Double.toString(tmp1);
										String a0 ;
										int i = str.indexOf(".")+2;
										try {
											a0 = str.substring(0, i);
										} catch (Exception e) {
											// Two rounded decimals are used only if the
											// one-decimal cut falls outside the string.
											a0 = String.format(Locale.US, "%.2f", tmp1);
										};
										weight_textview.setText(a0+" "+ PublicData.arrWeightUnit[PublicData.weightVal_unit]); 
										weight_textview_tmp.setText(a0);
									}
									PublicData.weightVal_unit = 1; //weight为kg
								}		
								Log.d(TAG, "<<===onclick save /mTmpUnit:"+mTmpUnit);
								// Either save or any other button closes the popup; a new one is
								// built on the next open.
								wheelWindowHeight.dismiss();
								break;
							default:
								wheelWindowHeight.dismiss();
								break;
							}
							
						}
	    			
	    		 });
		}		
		// Anchored at the bottom centre of the activity's main view.
		wheelWindowHeight.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
    }
    
    /**
     * Opens the gender wheel, which is built once and reused. Save copies the last scrolled
     * position into sex; cancel moves the wheel back to sex.
     */
    public void gender_clicked(View view){
    	//此处得到的是string类型的0或者1
    	mCurrentItem = Integer.parseInt(sex);
    	// The wheel is kept after dismiss, unlike the height and weight popups, so the cancel
    	// handler must move it back to the saved position.
    	if(genderwheel==null){
    		genderwheel = new SelectWheelPopupWindow2(getActivity(),
					PublicData.arrgender, 8,Integer.parseInt(sex),
    				new OnWheelScrollListener(){
						@Override
						public void onScrollingStarted(WheelView wheel) {
							
						}

						@Override
						public void onScrollingFinished(WheelView wheel) {
							// Only the finished scroll position is kept, and it is applied on
							// save.
							mCurrentItem = wheel.getCurrentItem();
						}
					},						
    				null,
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							switch(arg0.getId()){
							case R.id.WheelCancel:
								genderwheel.setWheelCurrentItem(Integer.parseInt(sex));
								genderwheel.dismiss();
								break;
							// sex stays "0" or "1" because the wheel items come from
							// PublicData.arrgender.
							case R.id.WheelSave:
								sex = Integer.toString(mCurrentItem);
								tv_gender.setText(PublicData.arrgender[Integer.parseInt(sex)]);
								genderwheel.dismiss();
								break;
							default:
								break;
							}
						}
					});
    	}
    	genderwheel.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
    }
    
    /**
     * Weight counterpart of height_clicked: it opens a new popup at the current weight and, on
     * save, converts the height to the matching system.
     */
    public void weight_clicked(View view){
		// Snapshot of the weight unit used to choose the wheel base: 70 for pounds, 30 for
		// kilograms.
		cur_weight_unit = PublicData.weightVal_unit;
		Log.d(TAG, "<<===mTmpUnit:"+mTmpUnit);
		if(wheelWindowWeight!=null) {
			wheelWindowWeight.dismiss();
			wheelWindowWeight=null;
		}

		// The whole part becomes the first index and the first decimal digit the second: "154.32"
		// lb gives 84 and 3, "68.0" kg gives 38 and 0.
		String sweight = weight_textview_tmp.getText().toString();
		int weight_index1 = 0;
		int weight_index2 = 0;
		try {
			String s1[] = sweight.split("\\.");
			if(s1.length == 1){
				if(cur_weight_unit == 0){
					weight_index1 = Integer.parseInt(s1[0])-70;
				}else{
					weight_index1 = Integer.parseInt(s1[0])-30;
				}
				weight_index2 = 0;
			}else if(s1.length == 2 ){
				if(cur_weight_unit == 0){
					weight_index1 = Integer.parseInt(s1[0])-70;
				}else{
					weight_index1 = Integer.parseInt(s1[0])-30;
				}

				// Only the first digit after the point is kept, so hundredths are dropped.
				weight_index2 = Integer.parseInt(s1[1].substring(0, 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(wheelWindowWeight==null){
			wheelWindowWeight = new NewWeightPop(getActivity(),
					PublicData.arrWeight_Int,weight_index1, null, weight_index2, null,  mTmpUnit,8,
	    			new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							switch(arg0.getId()){
							case R.id.WeightWheelSave:
								// Same rule as the height popup: the unit in PublicData decides,
								// and the other measure is converted to the same system.
								if(PublicData.weightVal_unit == 0){ //0:lb
									PublicData.weightVal_unit = 0;
									weight_textview.setText(PublicData.arrWeightlbs_Int[PublicData.weightVal_int]+"."+PublicData.weightVal_dec+" "+ PublicData.arrWeightUnit[PublicData.weightVal_unit]);
									current_weight_item = PublicData.weightVal_int;
									// The value is built from the pound table with its decimal,
									// e.g. 120 and 5 give "120.5".
									mWeight =  PublicData.arrWeightlbs_Int[PublicData.weightVal_int]+"."+PublicData.weightVal_dec; // 120.5 
									weight_textview_tmp.setText(mWeight);
									mTmpUnit = 0;
									//height cm -> ft/in
									if(PublicData.heightVal_unit == 1){
										// Centimetres to feet and inches, truncating twice: 172.5
										// cm gives 172, then 67 inches, shown as 5'7".
										PublicData.heightVal_unit = 0;
										int height_index = (int)Float.parseFloat(height_textview_tmp.getText().toString()); 
										height_index = (int)(height_index*(0.3937008));
										int height_index1=height_index/12;
										int height_index2 = height_index%12;
										// Feet are kept between 3 and 7 while the inches stay: 250
										// cm gives 98 inches, 8 feet 2, clamped to 7'2" and stored
										// as 86.
										if (height_index1 > 7)
											height_index1 = 7;
										else if (height_index1 < 3)
											height_index1 = 3;
										height_index  = height_index1*12+height_index2;
										
										height_textview.setText(height_index1 +"'" + height_index2+"\" "+PublicData.arrHeightUnit[PublicData.heightVal_unit]);
										height_textview_tmp.setText(height_index+"");								
									}
									PublicData.heightVal_unit = 0;
									
								}else{
									// Metric branch: the value comes from the kilogram table, e.g.
									// 68 and 0 give "68.0".
									PublicData.weightVal_unit = 1;
									weight_textview.setText(PublicData.arrWeight_Int[PublicData.weightVal_int]+"."+PublicData.weightVal_dec+" "+ PublicData.arrWeightUnit[PublicData.weightVal_unit]);
									current_weight_item = PublicData.weightVal_int;
									mWeight =  PublicData.arrWeight_Int[PublicData.weightVal_int]+"."+PublicData.weightVal_dec; // 120.5 
									weight_textview_tmp.setText(mWeight);
									mTmpUnit = 1;
									//height in -> cm
									if(PublicData.heightVal_unit == 0){
										// Inches to centimetres, truncated at each step: 70 inches
										// gives 177.8, stored as 177.
										PublicData.heightVal_unit = 1;
										int tmp1 = (int)Float.parseFloat(height_textview_tmp.getText().toString());
										tmp1 = (int)(tmp1 * (2.54));
										
										height_textview.setText(tmp1 +" "+PublicData.arrHeightUnit[PublicData.heightVal_unit]); 
										height_textview_tmp.setText(tmp1+"");									
									}
									PublicData.heightVal_unit = 1;
								}
								
								Log.d(TAG, "<<===onclick save /mTmpUnit:"+mTmpUnit);
								wheelWindowWeight.dismiss();
								break;
							default:
								wheelWindowWeight.dismiss();
								break;
							}
							
							wheelWindowWeight.dismiss();
						}
	    			
	    		 });

		}
		// The popup appears at the bottom of the activity's main view, like the other pickers.
		wheelWindowWeight.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
			
	}


    
    
	/**
	 * Handles the results of the Bluetooth enable request and of SynBaseInfoActivity; the upload
	 * runs only after the device activity reports RESULT_DATA_LOADED.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.i(TAG, "requestCode=" + requestCode + " resultCode="
				+ resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// An accepted enable request does nothing here, so the user has to tap save again to
		// continue.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			// Bluetooth not enabled.
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		}else if (requestCode == REQUEST_DATA_LOADED && resultCode == RESULT_DATA_LOADED) {
			// Same start sequence as the direct path in btn_save_clicked: progress dialog, then
			// mUserInfoRunnable on a new thread.
			if(httpUtil.isNetworkConnected()){
				String title = getActivity().getString(R.string.app_name);
				String message = getActivity().getString(R.string.loading);
				mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
				mProgressDialog.show();
				mThread = new Thread(mUserInfoRunnable);
				mThread.start();
			}else{
				mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
			}
		}else if(resultCode ==SynBaseInfoActivity.FINISH_CLOSE){
			// Checked for any request code that did not match above; it routes to the "again"
			// alert in mHandler.
			mHandler.obtainMessage(-5, "finish close").sendToTarget();
		}
		
	}

	@SuppressLint("NewApi")
	public void test() {
		// Refreshes the shared binding flag first, and the rest runs only when a pedometer is
		// bound.
		PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 3);	
		Logger.d(TAG, ">>>>>>>BindingPedometer>>>>>:"+PublicData.BindingPedometer);
		if (PublicData.BindingPedometer){
			final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter  = bluetoothManager.getAdapter();
	        // A disabled adapter only shows a toast; no enable request is made from here.
	        if (!mBluetoothAdapter.isEnabled()) {
	        	Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();	        	
	        } else { 
	        	// Cancelable, indeterminate progress dialog; this method does not dismiss it.
	        	mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_setting), true, true);
	        	mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting","MAC_KEY",1);	        		        	
	        	Calendar calendar =  Calendar.getInstance();
				// Builds a byte array from the current date and time fields using elements of
				// NumberUtils.intToByteArray; here it is only formatted and logged, not sent.
				byte [] bytes2 = {0x6E,0x01,0x15,NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3],NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2],
					NumberUtils.intToByteArray(calendar.get(Calendar.MONTH)+1)[3],
					NumberUtils.intToByteArray(calendar.get(Calendar.DATE))[3],NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3],
					NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3],(byte) 0x8f};
					final SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Log.i(TAG, "当前时间="+ s.format(calendar.getTime()));
					Log.i(TAG, "设置的当前时间bytes2="+ (NumberUtils.bytes2HexString(bytes2)));
			}			
		}

	}
	/**
	 * True when no height unit is stored or the stored code differs from
	 * PublicData.heightVal_unit: stored "1" with current 0 returns true, stored "0" with current 0
	 * returns false. Only the height unit is compared.
	 */
	private boolean isUnitChanged(){
		String tmpUnit = (String) ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", 1);
		if(tmpUnit == null || tmpUnit.equals("") || PublicData.heightVal_unit != (Integer.parseInt(tmpUnit))){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Validates the form, then either uploads directly or, when a pedometer is bound and the
	 * height unit changed, passes the metric values to SynBaseInfoActivity and uploads after it
	 * returns.
	 */
	public void btn_save_clicked(View view){
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>");
		if(check()){
			// A missing or empty bind id means no pedometer, so the device step is skipped.
			String pedometerMac =(String) ConfigHelper.getSharePref(getActivity(), "setting","CURRENT_BIND_ID_ITEM",1) ;
			// Read and logged only; it does not affect which path is taken.
			int ver_minor = (Integer) ConfigHelper.getSharePref(getActivity(), "setting","CURRENT_VER_MINOR_ITEM",2);
			Log.d(TAG,"<<===ver_minor:"+ver_minor);
			// Direct upload happens when no device is bound or when the height unit has not
			// changed.
			if( pedometerMac == null || "".equals(pedometerMac) || !isUnitChanged() ){ //未bind蓝牙设备，或者没有参数改变,只需同步服务器数据
				Log.d(TAG,"<<===直接上传");
				if (httpUtil.isNetworkConnected()){
					String title = getActivity().getString(R.string.app_name);
					String message = getActivity().getString(R.string.loading);
					mProgressDialog = DialogUtil.comProDialog(getActivity(), title, message);
					mProgressDialog.show();
					mThread = new Thread(mUserInfoRunnable);
					mThread.start();
				} else {
					mHandler.obtainMessage(4, "Not NetworkConnected!").sendToTarget();
				}
			}else{
				//need update device's info and sync user info.
				final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				// No adapter means the device cannot be updated, so only a toast is shown and
				// nothing is uploaded.
				BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
				if (mBluetoothAdapter == null) {
					Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
					
				} else if (!mBluetoothAdapter.isEnabled()) {
					// Asks the system to turn Bluetooth on; onActivityResult handles the reply
					// with REQUEST_ENABLE_BT.
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				} else { //蓝牙可以使用
					// The device always receives metric values, whatever unit the page shows.
					String height = height_textview_tmp.getText().toString();
					String weight = weight_textview_tmp.getText().toString();
					
					// Inches are truncated and converted, then formatted as a float: 70 gives
					// 177.8, truncated to 177, sent as "177.0".
					if(PublicData.heightVal_unit == 0){
						int tmp = (int) Float.parseFloat(height);
						height = Float.toString((int)(tmp*2.54));
					}
					// Pounds are converted without rounding: 150 gives "68.03886".
					if(PublicData.weightVal_unit == 0){
						double d2 = Double.parseDouble(weight);
						weight = Double.toString(d2*0.4535924);
					}
					mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting","MAC_KEY",1);

					// The date extras are calendar strings from the tables, e.g. "1990", "5",
					// "15"; "unit" carries the height unit code (0 in, 1 cm) even though the
					// values sent are metric.
					Intent mIntent = new Intent(getActivity(), SynBaseInfoActivity.class);
					mIntent.putExtra("mac", mDeviceAddress);
					mIntent.putExtra("sex", sex);
					mIntent.putExtra("height", height);
					mIntent.putExtra("weight", weight);
					mIntent.putExtra("year",arrYear[current_year_item]);
					mIntent.putExtra("month",arrMonth[current_month_item]);				
					mIntent.putExtra("day",arrDay[current_day_item]);
					mIntent.putExtra("unit", PublicData.heightVal_unit);//0 in,1 cm 
					//start activity to return
					startActivityForResult(mIntent, REQUEST_DATA_LOADED); 
				}
			}				
		}
	}

    /*手势识别跳转类*/
    private class MyOnGestureListener extends SimpleOnGestureListener {
		/**
		 * Returning true on down makes the touch listener report the gesture as handled, so the
		 * root view keeps receiving the events that end in a fling.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling counts when it moves more than 120 px horizontally at over 200 px/s. A left
			// fling is consumed without action; a right fling behaves like the back button,
			// without the slide animation.
			if ((e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)) {
				//向左滑动
				return true;
			} else if (e2.getX() - e1.getX() > 120
					&& Math.abs(velocityX) > 200) {
				//向右滑动
				Intent mIntent = new Intent(getActivity(),
						MainActivity.class);
                // Carries the same "settings_item_key" extra as the back button so MainActivity
                // receives the same request.
                Bundle bundle = new Bundle();
                bundle.putString("dateType", "settings_item_key");
                mIntent.putExtras(bundle);
				getActivity().startActivity(mIntent);
				getActivity().finish();
				return true;
			}
			return false;
		}
	}
    /**
     * Created in onCreateView together with rootView and used by its touch listener.
     */
    private GestureDetector gesture;
}

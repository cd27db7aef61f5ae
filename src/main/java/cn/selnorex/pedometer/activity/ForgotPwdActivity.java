/*
 * Lets the user ask for a password-reset email. A click on the reset button first runs the input
 * checks and then tests the network. If both pass, it shows a progress dialog and starts a worker
 * thread. The thread posts a form-encoded request to an address read from a raw properties
 * resource and turns the response into a small integer through HttpResDataService.commonParse. It
 * then posts that integer to mHandler, which shows the matching alert on the UI thread and
 * dismisses the progress dialog.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.utils.AlertUtils;
import cn.selnorex.pedometer.utils.CommonUtil;
import cn.selnorex.pedometer.utils.DialogUtil;
import cn.selnorex.pedometer.utils.EmailUtils;
import cn.selnorex.pedometer.utils.HttpUtil;
import cn.selnorex.pedometer.utils.PropertiesUtil;
import cn.selnorex.pedometer.utils.PublicData;
import cn.selnorex.pedometer.utils.UIHelper;
import cn.lbb.w00x.R;

public class ForgotPwdActivity extends Activity{

	private static final String TAG = "ForgotPwdActivity";
	
	private Thread mThread;
	private EditText reset_email;
	private Button btn_reset_pwd;
	private TextView tv_title;
	private ProgressDialog mProgressDialog = null;
	private UIHelper mUiHelper;
	/**
	 * The no-argument instance is replaced in onCreate by one built with this activity as context,
	 * and only that one is used for the network check and the request.
	 */
	private HttpUtil httpUtil=new HttpUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView and before any getString call in this class.
		PublicData.setCurrentLang(this);
		setContentView(R.layout.forgot_pwd_view);
		// Must be created before initView, because initViewSize scales sizes through it.
		mUiHelper=new UIHelper(this);		
		httpUtil=new HttpUtil(this);
		initView();
		setListeners();
	}

	private void initView() {
		tv_title=(TextView) findViewById(R.id.title);
		tv_title.setText(getString(R.string.forgot_password));
		reset_email = (EditText) this.findViewById(R.id.reset_email);
		btn_reset_pwd = (Button) this.findViewById(R.id.btn_reset_pwd);
		// Needs both views already looked up, since it writes their layout params directly.
		initViewSize();
	}
	
	public void initViewSize(){
		// Sizes are given in design units and scaled by UIHelper; the field and the button share
		// the width 570 so that their edges line up.
		reset_email.getLayoutParams().height = mUiHelper.computeHeightScale(50);
		reset_email.getLayoutParams().width = mUiHelper.computeWidthScale(570);

		btn_reset_pwd.getLayoutParams().height = mUiHelper.computeHeightScale(60);
		btn_reset_pwd.getLayoutParams().width = mUiHelper.computeWidthScale(570);
	}

	public void setListeners() {
		btn_reset_pwd.setOnClickListener(new ClickListener());
	}
	
	public void btn_return_clicked(View v){
		// Only closes this screen, returning to whatever started it.
		finish();
	}

	/**
	 * 检查页面中的输入选项
	 */
	private boolean check() {
		// Tests the untrimmed text, so input made only of spaces skips this branch and reaches the
		// format check, which sees the trimmed text.
		if ("".equals(reset_email.getText().toString())) {
			String app_name=getString(R.string.app_name);
			String tip_email_null=getString(R.string.reg_email_null);
			String ok=getString(android.R.string.yes);
			// Each failed check shows an alert and returns false, so onClick stops before any
			// network work starts.
			AlertUtils.AlertTip(this,app_name, tip_email_null, ok);
			return false;
		} else if (!CommonUtil.emailFormat(reset_email.getText().toString().trim())) {
			String app_name=getString(R.string.app_name);
			String tip_email_wrong=getString(R.string.reg_email_wrong);
			String ok=getString(android.R.string.yes);
			AlertUtils.AlertTip(this,app_name, tip_email_wrong, ok);
			return false;
		}
		return true;
	}

	class ClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reset_pwd: {
				if (!check())
					return;
				// When offline, message 4 goes straight to the handler, which shows the
				// not_network alert; its null check covers a first click, when no progress dialog
				// exists yet.
				if(httpUtil.isNetworkConnected()){
					String title=ForgotPwdActivity.this.getString(R.string.app_name);
					String message=ForgotPwdActivity.this.getString(R.string.loading);
					// The dialog is shown before the thread starts, so it is already up when a
					// result message arrives; each handled result dismisses it.
					mProgressDialog=DialogUtil.comProDialog(ForgotPwdActivity.this,title,message);
					mProgressDialog.show();
					// A new thread is started on each accepted click.
					mThread = new Thread(mRunnable);
					mThread.start();
				}else{
					mHandler.obtainMessage(4,"Not NetworkConnected!").sendToTarget();
				}
				
				break;
			}
			default:
				break;
			}
		}	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	Runnable mRunnable=new Runnable() {
		
		@Override
		public void run() {
			Log.d(TAG, "---mRunnable---");
			// The properties are reloaded from the raw resource on every run, and the built-in
			// default address is used when the key is absent.
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(ForgotPwdActivity.this,
					R.raw.server);
			String url = pu.getPropsObj().getProperty(
					"server.forgotpwd.address",
					"http://api.example/sport/api/forgot_passwd");
			Log.d(TAG, "请求地址：" + url);
			String reqWay = "post";// 请求方式
			int statusCode;// 请求响应状态码
			String resp = "";// 请求响应内容
			// Only the email value goes through HttpUtil.encode, after trimming; the customer,
			// service-email and fixed language values are appended as they are.
			String keys = "email=" + HttpUtil.encode(reset_email.getText().toString().trim())
					+ "&customer=" + EmailUtils.CustomerForgetPassWord + "&seviceEmail=" + EmailUtils.CustomerMail
					+ "&language=english";
			// httpReq returns only the status code, while the body is read afterwards from
			// httpResponseResult on the same instance, so these two lines must stay together and
			// in this order.
			statusCode = httpUtil.httpReq(reqWay, url, keys);
			resp = httpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(
					getApplicationContext());
			// Results with no case below post no message.
			int result = httpResDataService.commonParse(statusCode, resp, "3");
			Log.i(TAG, "------------->>>:" + result);
			switch (result) {
			case -1:
				mHandler.obtainMessage(-1, "SERVER IS NOT RESPOND!").sendToTarget();
				break;
			case 0:
				// obj here is a resource id, but the handler never reads obj for result 0.
				mHandler.obtainMessage(0, R.string.operation_success).sendToTarget();
				break;
			case 3:
				mHandler.obtainMessage(3, "JSONException!").sendToTarget();
				break;
			case -3:
				mHandler.obtainMessage(-3, "ParseException!").sendToTarget();
				break;
			case -2:
				mHandler.obtainMessage(-2, "ClientProtocolException!").sendToTarget();
				break;
			case -4:
				mHandler.obtainMessage(-4, "IOException!").sendToTarget();
				break;
			case 2: {
				mHandler.obtainMessage(2, "ERROR RESPOND INFO!").sendToTarget();
				break;
			}
			case 1: {
				// For result 1, the server's result code picks the message text, which the handler
				// shows.
				String retCode = httpResDataService.getResultCode();
				String msg = "";
				// For example, a code of 4000 gives send_email_failed and 1102 gives
				// login_username_exist. Any other code, including null, gives setting_failed.
				if ("4000".equals(retCode))
					msg = ForgotPwdActivity.this.getString(R.string.send_email_failed);
				else if ("1102".equals(retCode)) {
					msg = ForgotPwdActivity.this.getString(R.string.login_username_exist);
				} else {
					msg = ForgotPwdActivity.this.getString(R.string.setting_failed);
				}
				if ("".equals(msg))
					msg = "[" + retCode + "]" + "ERROR!";
				Log.e(TAG, "msg=>>" + msg);
				mHandler.obtainMessage(1, msg).sendToTarget();
				break;
			}
			}
			
		}
		
	};
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs on the UI thread. The worker thread must post here rather than touch
	 * dialogs itself. msg.what picks the alert; only result 1 shows its obj.
	 */
	private Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Results -1, 2, 3, -3 and -2 all show server_not_respond. Result -4 shows
			// NetWorkError, 4 shows not_network and 0 shows success; every handled case then
			// dismisses the progress dialog.
			switch (msg.what) {
			case -1:
				AlertUtils.AlertTip(ForgotPwdActivity.this,
						ForgotPwdActivity.this.getString(R.string.tips),
						ForgotPwdActivity.this.getString(R.string.server_not_respond),
						ForgotPwdActivity.this.getString(android.R.string.yes));
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			case 0:
				AlertUtils.AlertTip(ForgotPwdActivity.this,
						ForgotPwdActivity.this.getString(R.string.tips),
						ForgotPwdActivity.this.getString(R.string.success),
						ForgotPwdActivity.this.getString(android.R.string.yes));
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			case 1:
				AlertUtils.AlertTip(ForgotPwdActivity.this,
						ForgotPwdActivity.this.getString(R.string.tips),
						(String) msg.obj,
						ForgotPwdActivity.this.getString(android.R.string.yes));
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			case 2:
				AlertUtils.AlertTip(ForgotPwdActivity.this,
						ForgotPwdActivity.this.getString(R.string.tips),
						ForgotPwdActivity.this.getString(R.string.server_not_respond),
						ForgotPwdActivity.this.getString(android.R.string.yes));
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			case 3:
				AlertUtils.AlertTip(ForgotPwdActivity.this,
						ForgotPwdActivity.this.getString(R.string.tips),
						ForgotPwdActivity.this.getString(R.string.server_not_respond),
						ForgotPwdActivity.this.getString(android.R.string.yes));
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			case -3:
				AlertUtils.AlertTip(ForgotPwdActivity.this,
						ForgotPwdActivity.this.getString(R.string.tips),
						ForgotPwdActivity.this.getString(R.string.server_not_respond),
						ForgotPwdActivity.this.getString(android.R.string.yes));
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			case -2:
				AlertUtils.AlertTip(ForgotPwdActivity.this,
						ForgotPwdActivity.this.getString(R.string.tips),
						ForgotPwdActivity.this.getString(R.string.server_not_respond),
						ForgotPwdActivity.this.getString(android.R.string.yes));
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			case -4:
				AlertUtils.AlertTip(ForgotPwdActivity.this,
						ForgotPwdActivity.this.getString(R.string.tips),
						ForgotPwdActivity.this.getString(R.string.NetWorkError),
						ForgotPwdActivity.this.getString(android.R.string.yes));
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			case 4:
				AlertUtils.AlertTip(ForgotPwdActivity.this,
						ForgotPwdActivity.this.getString(R.string.tips),
						ForgotPwdActivity.this.getString(R.string.not_network),
						ForgotPwdActivity.this.getString(android.R.string.yes));
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
}

/*
 * Presents a form for a name, address, postal code, phone number, sex, a province/city/region
 * choice and two toggle flags, and posts it to a server. Province names are loaded from the
 * city.json asset at startup. Picking a province loads its cities, and picking a city loads its
 * regions; each new pick clears the levels below it. The submit handler checks that every field is
 * filled, then saveUserInfo adds the values to the application's request parameters and hands them
 * to SaveUserInfoAsyncTask. That task posts them on a background thread and then either swaps the
 * form for a success view or shows a failure dialog.
 */
package com.velsavan.marykay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavan.marykay.R;
import com.velsavan.marykay.Tools.Tools;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//用户信息界面
public class UserInfoActivity extends Activity {

	/**
	 * A new dialog is created on each submission in saveUserInfo, and onPostExecute dismisses it.
	 */
	private ProgressDialog pd; // 等待框

	/**
	 * Filled once by readProvinceData; stays null if city.json cannot be read or parsed.
	 */
	private String[] provinceList = null; // 省列表
	/**
	 * Null until the first province is picked, which keeps the city picker from opening;
	 * readCityData replaces it on each province pick.
	 */
	private String[] cityList = null; // 市列表
	/**
	 * Reset to null on every province pick and filled by readRegionData after a city pick, so the
	 * region picker only opens once a city of the current province is chosen.
	 */
	private String[] regionList = null; // 区列表

	/**
	 * Holds whichever picker dialog was built most recently.
	 */
	private AlertDialog dialog = null; // 省市区选择框
	/**
	 * 0 means no choice yet and blocks submission; 1 is set by the male image and 2 by the female
	 * image.
	 */
	private int sex = 0; // 性别标记
	/**
	 * Flipped on each tap of its image and sent as the wantba field.
	 */
	private Boolean userinfo_guwen = false; // 顾问按钮状态
	/**
	 * Flipped on each tap of its image and sent as the is_ba field.
	 */
	private Boolean userinfo_imguwen = false; // 我是顾问按钮状态
	private TextView editTextName = null; // 姓名
	private TextView editTextAddress = null; // 地址
	private TextView editTextCode = null; // 邮编
	private TextView editTextPhone = null; // 电话

	/**
	 * An empty string means not chosen yet; the submit check rejects any of these three while it
	 * is empty.
	 */
	private String province = ""; // 省
	private String city = ""; // 市
	private String region = ""; // 区

	/*
	 * 创建主窗口
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because findViewById looks the views up in it.
		setContentView(R.layout.activity_userinfo);

		// 初始化View
		initView();

		// 绑定事体
		bindListener();

		// 获取省列表
		readProvinceData();
	}

	/*
	 * 获取View
	 */
	private void initView() {
		editTextName = (TextView) findViewById(R.id.editTextName);
		editTextAddress = (TextView) findViewById(R.id.editTextAddress);
		editTextCode = (TextView) findViewById(R.id.editTextCode);
		editTextPhone = (TextView) findViewById(R.id.editTextPhone);
	}

	/*
	 * 点击空白处关闭手机键盘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no view consumed, so a press on an
		// empty area hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			// With no focused view there is no window token to pass, so nothing is hidden.
			if (focus != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
		}
		return super.onTouchEvent(event);
	}

	/*
	 * 返回按钮事件
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling finishes this activity, toHome still starts MainActivity
		// with the right-slide animation.
		toHome();
	}

	/*
	 * 绑定事件
	 */
	private void bindListener() {

		// “添加点击效果”返回菜单
		findViewById(R.id.backHome).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.backHome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toHome();
			}
		});

		// “添加点击效果”提交
		findViewById(R.id.submit).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Submission is refused if sex is 0, if any of province, city or region is empty,
				// or if any of the four text fields is empty. For example, a province and city
				// chosen with no region leaves region as "", so the error view and dialog appear
				// instead of saveUserInfo running.
				if (sex == 0 || province.length() == 0 || city.length() == 0 || region.length() == 0 || editTextName.getText().toString().length() == 0 || editTextAddress.getText().toString().length() == 0 || editTextCode.getText().toString().length() == 0 || editTextPhone.getText().toString().length() == 0) {
					findViewById(R.id.userinfo_error).setVisibility(View.VISIBLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
					builder.setTitle("信息填写不完整！");
					builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				} else {
					saveUserInfo();
				}

			}
		});

		// “添加点击效果”更多优览
		findViewById(R.id.gzyl_btn).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.gzyl_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toFollow();
			}
		});

		// “添加点击效果”省
		findViewById(R.id.province).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.province).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list is built from provinceList as it is at the time of the click.
				dialog = new AlertDialog.Builder(UserInfoActivity.this).setTitle("省").setItems(provinceList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						((TextView) findViewById(R.id.province)).setText(provinceList[i]);
						// A new province clears the chosen city and region and their labels, and
						// drops regionList, so a region from the previous province cannot be
						// submitted.
						province = provinceList[i];
						city = "";
						region = "";
						((TextView) findViewById(R.id.city)).setText("  市");
						((TextView) findViewById(R.id.region)).setText("   区");
						regionList = null;
						// readCityData finds the province by the label text just set above, so the
						// label must be updated before this call.
						readCityData();
					}
				}).setNegativeButton("取消", null).create();
				dialog.show();
			}
		});

		// “添加点击效果”市
		findViewById(R.id.city).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.city).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Before any province is picked cityList is null and a tap does nothing.
				if (cityList != null) {
					dialog = new AlertDialog.Builder(UserInfoActivity.this).setTitle("市").setItems(cityList, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							((TextView) findViewById(R.id.city)).setText(cityList[i]);
							city = cityList[i];
							region = "";
							((TextView) findViewById(R.id.region)).setText("   区");
							// readRegionData matches both the province and city labels, so the
							// city label is set before this call.
							readRegionData();
						}
					}).setNegativeButton("取消", null).create();
					dialog.show();
				}
			}
		});

		// “添加点击效果”区
		findViewById(R.id.region).setOnTouchListener(Tools.addPressedEffect);
		findViewById(R.id.region).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap does nothing until a city has been picked since the last province change.
				if (regionList != null) {
					dialog = new AlertDialog.Builder(UserInfoActivity.this).setTitle("区").setItems(regionList, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							((TextView) findViewById(R.id.region)).setText(regionList[i]);
							region = regionList[i];
						}
					}).setNegativeButton("取消", null).create();
					dialog.show();
				}
			}
		});

		// 男
		findViewById(R.id.male).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.male)).setImageResource(R.drawable.male_selected);
				((ImageView) findViewById(R.id.female)).setImageResource(R.drawable.famale);
				// saveUserInfo sends 1 as male and any other value as female.
				sex = 1;
			}
		});

		// 女
		findViewById(R.id.female).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((ImageView) findViewById(R.id.male)).setImageResource(R.drawable.male);
				((ImageView) findViewById(R.id.female)).setImageResource(R.drawable.famale_selected);
				sex = 2;
			}
		});

		// 我想成为顾问按钮
		findViewById(R.id.userinfo_guwen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap inverts the flag and swaps in the matching selected or unselected
				// image.
				if (userinfo_guwen) {
					userinfo_guwen = false;
					((ImageView) findViewById(R.id.userinfo_guwen)).setImageResource(R.drawable.userinfo_guwen);
				} else {
					userinfo_guwen = true;
					((ImageView) findViewById(R.id.userinfo_guwen)).setImageResource(R.drawable.userinfo_guwen_selected);
				}
			}
		});

		// 我已是顾问按钮
		findViewById(R.id.userinfo_imguwen).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (userinfo_imguwen) {
					userinfo_imguwen = false;
					((ImageView) findViewById(R.id.userinfo_imguwen)).setImageResource(R.drawable.userinfo_imguwen);
				} else {
					userinfo_imguwen = true;
					((ImageView) findViewById(R.id.userinfo_imguwen)).setImageResource(R.drawable.userinfo_imguwen_selected);
				}
			}
		});

	}

	/*
	 * 读取省级数据
	 */
	private void readProvinceData() {
		// Expects an address object holding a province array whose entries each have a name.
		String jsonData = getFromAssets("city.json", this);
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			JSONObject address = jsonObject.getJSONObject("address");
			JSONArray province = address.getJSONArray("province");
			provinceList = new String[province.length()];
			for (int i = 0; i < province.length(); i++) {
				JSONObject provinceItem = province.getJSONObject(i);
				provinceList[i] = provinceItem.getString("name");
			}
		} catch (JSONException e) {
			// On a parse failure provinceList keeps its previous value, which is null at startup.
			e.printStackTrace();
		}
	}

	/*
	 * 读取市级数据
	 */
	private void readCityData() {
		String jsonData = getFromAssets("city.json", this);
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			JSONObject address = jsonObject.getJSONObject("address");
			JSONArray provinceList = address.getJSONArray("province");
			for (int i = 0; i < provinceList.length(); i++) {
				JSONObject provinceItem = provinceList.getJSONObject(i);
				// The province is matched by the text of the province label, not by the province
				// field.
				if (provinceItem.getString("name").equals(((TextView) findViewById(R.id.province)).getText().toString())) {
					Object city = provinceItem.get("city");
					// A province's city may be a single object instead of an array; that case
					// yields a one-entry list. A province with city {"name": X} gives cityList =
					// [X].
					if (city instanceof JSONObject) {
						UserInfoActivity.this.cityList = new String[1];
						UserInfoActivity.this.cityList[0] = ((JSONObject) city).getString("name");
					} else {
						JSONArray cityItem = (JSONArray) city;
						UserInfoActivity.this.cityList = new String[cityItem.length()];
						for (int j = 0; j < cityItem.length(); j++) {
							UserInfoActivity.this.cityList[j] = cityItem.getJSONObject(j).getString("name");
						}
					}
					// Only the first province whose name matches is used; if none matches,
					// cityList keeps its old contents.
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 读取区级数据
	 */
	private void readRegionData() {
		String jsonData = getFromAssets("city.json", this);
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			JSONObject address = jsonObject.getJSONObject("address");
			JSONArray provinceList = address.getJSONArray("province");
			for (int i = 0; i < provinceList.length(); i++) {
				JSONObject provinceItem = provinceList.getJSONObject(i);
				if (provinceItem.getString("name").equals(((TextView) findViewById(R.id.province)).getText().toString())) {
					Object city = provinceItem.get("city");
					// Handles the same single-object form of city as readCityData; the region
					// entries here are plain strings, not objects.
					if (city instanceof JSONObject) {
						if (((JSONObject) city).getString("name").equals(((TextView) findViewById(R.id.city)).getText().toString())) {
							JSONArray region = ((JSONObject) city).getJSONArray("region");
							regionList = new String[region.length()];
							for (int m = 0; m < region.length(); m++) {
								regionList[m] = region.getString(m);
							}
							// Leaves the province loop once the single city matches. The array
							// case below returns instead, so both stop at the first match.
							break;
						}
					} else {
						JSONArray cityItem = (JSONArray) city;
						for (int j = 0; j < cityItem.length(); j++) {
							if (cityItem.getJSONObject(j).getString("name").equals(((TextView) findViewById(R.id.city)).getText().toString())) {
								JSONArray region = cityItem.getJSONObject(j).getJSONArray("region");
								UserInfoActivity.this.regionList = new String[region.length()];
								for (int m = 0; m < region.length(); m++) {
									regionList[m] = region.getString(m);
								}
								// If no city matches the label, regionList keeps its previous
								// value.
								return;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 根据文件名从assets文件夹中读取数据
	 * 
	 * @param fileName
	 */
	private String getFromAssets(String fileName, Context context) {
		// On any exception the content stays empty, so the caller's JSON parse fails and lands in
		// its catch block.
		String content = "";
		try {
			InputStream in = context.getResources().getAssets().open(fileName);
			// The whole asset is read into one buffer sized by available() and decoded as UTF-8.
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();
			content = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	/*
	 * 返回到首页
	 */
	private void toHome() {
		Intent intent = new Intent();
		intent.setClass(UserInfoActivity.this, MainActivity.class);
		startActivity(intent);
		// 切换动画
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		// finish removes this form once MainActivity has been started.
		finish();
	}

	/*
	 * 跳转到更多优览
	 */
	private void toFollow() {
		Intent intent = new Intent();
		intent.setClass(UserInfoActivity.this, FlowActivity.class);
		startActivity(intent);
		// 切换动画
		overridePendingTransition(R.anim.push_left_in, R.anim.hold);
		// Leaves for FlowActivity with the left-slide animation and finishes this activity, as
		// toHome does.
		finish();
	}

	/*
	 * 提交表单
	 */
	private void saveUserInfo() {

		// 判断网络数据是否验证完毕
		if (TheApplication.getInstance().getOpenUDID() == "") {
			// Nothing is sent in this branch: no progress dialog is shown, and the user is told to
			// retry later.
			AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
			builder.setTitle("网络数据验证中，请稍后重试。");
			builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else {
			this.pd = new ProgressDialog(UserInfoActivity.this);
			this.pd.setTitle(null);
			this.pd.setMessage("提交中");
			// The dialog cannot be cancelled by back or an outside touch, so the form is locked
			// until onPostExecute dismisses it.
			this.pd.setCancelable(false);
			this.pd.setCanceledOnTouchOutside(false);
			this.pd.show();

			// The form values are added to the map returned by getRequestParams; a put replaces
			// any entry with the same key.
			HashMap<String, String> mData = TheApplication.getInstance().getRequestParams();
			mData.put("username", editTextName.getText().toString());
			// Validation has already ruled out 0, so sex is 1 or 2 here.
			mData.put("sex", sex == 1 ? "男" : "女");
			mData.put("address", editTextAddress.getText().toString());
			mData.put("zip", editTextCode.getText().toString());
			mData.put("mobile", editTextPhone.getText().toString());
			mData.put("is_ba", userinfo_imguwen ? "是" : "不是");
			mData.put("wantba", userinfo_guwen ? "是" : "不是");
			mData.put("province", province);
			mData.put("city", city);
			mData.put("region", region);

			SaveUserInfoAsyncTask saveUserInfoAsyncTask = new SaveUserInfoAsyncTask(mData);
			// The address goes through TheApplication.url and arrives as params[0] in
			// doInBackground.
			saveUserInfoAsyncTask.execute(TheApplication.url("http://203.0.113.10/m/user/saveuserinfo.php"));
		}
	}

	/**
	 * Returns the server's message string on success and null on every kind of failure;
	 * onPostExecute branches on that null alone.
	 */
	private class SaveUserInfoAsyncTask extends AsyncTask<String, String, String> {
		private HashMap<String, String> mData = null;

		/**
		 * Keeps the parameter map that doInBackground turns into form fields.
		 */
		public SaveUserInfoAsyncTask(HashMap<String, String> data) {
			mData = data;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpClient = new DefaultHttpClient();
			String url = params[0];
			HttpPost httpPost = new HttpPost(url);
			String result = null;
			try {
				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				// Each map entry becomes one form field, and the body is sent URL-encoded as
				// UTF-8.
				for (String key : mData.keySet()) {
					nameValuePair.add(new BasicNameValuePair(key, mData.get(key)));
				}
				HttpEntity entity = new UrlEncodedFormEntity(nameValuePair, "UTF-8");
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				StatusLine statusLine = httpResponse.getStatusLine();
				// Any status other than 200 leaves result null without reading the body.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					result = EntityUtils.toString(httpEntity, "UTF-8");
					if (result != null && result.length() > 0) {
						try {
							JSONObject resultObject = new JSONObject(result);
							// The message is kept only when returncode equals "000". Any other
							// code, an empty body, or a missing key that throws JSONException
							// gives null.
							if (resultObject.getString("returncode").equals("000")) {
								result = resultObject.getString("message");
							} else {
								result = null;
							}
						} catch (JSONException e) {
							result = null;
							e.printStackTrace();
						}
					} else {
						result = null;
					}
				}
			} catch (UnsupportedEncodingException e) {
				result = null;
				e.printStackTrace();
			} catch (Exception e) {
				// Network and I/O failures also end as null, so the UI shows the same failure
				// dialog for them.
				result = null;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread and always dismisses the dialog created in saveUserInfo before
			// branching.
			pd.dismiss();
			if (result != null) {
				// On success the intro text, submit button and form are hidden, and the success
				// view and the button leading to toFollow are shown. The returned message text is
				// not displayed.
				findViewById(R.id.userinfo_text).setVisibility(View.GONE);
				findViewById(R.id.submit).setVisibility(View.GONE);
				findViewById(R.id.form).setVisibility(View.GONE);
				findViewById(R.id.userinfo_success).setVisibility(View.VISIBLE);
				findViewById(R.id.gzyl_btn).setVisibility(View.VISIBLE);
			} else {
				// On failure the form stays visible with its values, so the user can submit again.
				AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
				builder.setTitle("网络通讯失败！请稍后重试。");
				builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}

		}

	}

}

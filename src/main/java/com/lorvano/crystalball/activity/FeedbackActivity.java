/*
 * Collects a feedback text, a contact string and at most one picked image, and posts them to the
 * feedback service. The path of a picked image is stored in imageUrl by the TuSdk avatar component
 * callback and shown as a preview by updateUI. The preview's delete button undoes both steps, and
 * submit reads imageUrl to decide whether to attach a file. The title bar's back icon closes the
 * screen, and its save icon calls submit. A text watcher keeps the character counter current, and
 * onResume and onPause report page start and end to the analytics agent.
 */
package com.lorvano.crystalball.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvano.crystalball.R;
import com.lorvano.crystalball.bean.MyInfoBean;
import com.lorvano.crystalball.ui.FlowLayout;
import com.lorvano.crystalball.util.HttpRequest;
import com.lorvano.crystalball.util.HttpResult;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONObject;
import org.lasque.tusdk.core.TuSdk;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuAvatarComponent;
import org.lasque.tusdk.impl.components.base.TuSdkComponent;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private FlowLayout imagesView;
	private ImageView ivSelect;
	private EditText etContent,etContact;
	private TextView tvNum;
	/**
	 * Holds the file path of the picked image. It is null before any pick and "" after a delete,
	 * and submit treats both as no image.
	 */
	private String imageUrl;

	private View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Removes the child at index 1 of the flow layout, where updateUI appended the
			// preview. It shows the picker again and clears the path, so the next submit sends no
			// image.
			imagesView.removeViewAt(1);
			ivSelect.setVisibility(View.VISIBLE);
			imageUrl="";
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first, because init and initEvent use tvNum, etContent and ivSelect, which are
		// looked up here; otherwise those calls would throw a NullPointerException.
		initView();
		init();
		initEvent();
	}

	private void initView() {
		setContentView(R.layout.activity_feedback);
		initTitleBar();

		etContent = (EditText) findViewById(R.id.etContent);
		tvNum = (TextView) findViewById(R.id.tvNum);
		etContact = (EditText) findViewById(R.id.etContact);
		imagesView = (FlowLayout) findViewById(R.id.imagesView);
		ivSelect = (ImageView) findViewById(R.id.ivSelect);
	}

	private void initTitleBar() {
		ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
		ivLeft.setImageResource(R.drawable.ic_title_back);
		ivLeft.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.activity_title_feedback);
		ImageView ivRight = (ImageView) findViewById(R.id.ivRight);
		ivRight.setImageResource(R.drawable.ic_edit_save);
		ivRight.setOnClickListener(this);
	}

	private void init() {
		// Starts the counter at zero to match the empty field; afterTextChanged overwrites it on
		// every edit.
		tvNum.setText("0/200");
		// The SDK is initialised here so that selectImages can build its avatar component later.
		TuSdk.init(FeedbackActivity.this, "YOUR_TUSDK_APP_KEY");
	}

	private void initEvent() {
		etContent.addTextChangedListener(mTextWatcher);
		ivSelect.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// ivLeft and ivRight get this listener in initTitleBar, and ivSelect gets it in initEvent.
		switch (view.getId()) {
		case R.id.ivSelect:
			selectImages();
			break;
		case R.id.ivLeft:
			finish();
			break;
		case R.id.ivRight:
			submit();
			break;
		default:
			break;
		}
	}

	private void selectImages() {
		TuAvatarComponent component = TuSdk.avatarCommponent(FeedbackActivity.this, new TuSdkComponent.TuSdkComponentDelegate() {
			@Override
			public void onComponentFinished(TuSdkResult result, Error error, TuFragment lastFragment) {
				// Decodes the chosen file for the preview. The same path is kept so that submit
				// uploads exactly that file.
				Bitmap bitmap = BitmapFactory.decodeFile(result.imageSqlInfo.path);
				imageUrl = result.imageSqlInfo.path;
				updateUI(bitmap);
			}
		});

		// The edit step saves its cropped result to an album named after the app.
		component.componentOption().editTurnAndCutOption().setSaveToAlbumName(getString(R.string.app_name));
		// The component closes itself when done, returning to this form with the callback already
		// run.
		component.setAutoDismissWhenCompleted(true).showComponent();
	}

	private void updateUI(Bitmap bitmap) {
		View imageView = LayoutInflater.from(this).inflate(R.layout.view_image_with_delete, null);
		ImageView ivImage = (ImageView) imageView.findViewById(R.id.ivImage);
		ivImage.setImageBitmap(bitmap);
		ImageView ivDelete = (ImageView) imageView.findViewById(R.id.ivDelete);
		ivDelete.setOnClickListener(deleteListener);

		imagesView.addView(imageView);
		// Hiding the picker limits the form to one image; deleteListener makes it visible again.
		ivSelect.setVisibility(View.GONE);
	}

	/**
	 * 提交意见与建议
	 */
	private void submit() {
		RequestParams params = new RequestParams();
		MyInfoBean myInfo = MyInfoBean.getInstance();
		String uid = myInfo.getUid();

		// Both fields are trimmed and sent as they are, so whitespace-only input becomes an empty
		// string.
		String content = etContent.getText().toString().trim();
		String contact = etContact.getText().toString().trim();

		try {
			params.put("uid", uid);
			// TextUtils.isEmpty is true for both null and "", so the image part is added only
			// after a pick that has not been deleted.
			if (!TextUtils.isEmpty(imageUrl)) {
				File file = new File(imageUrl);
				// RequestParams.put with a File declares FileNotFoundException, which the catch
				// below handles.
				params.put("image", file);
			}
			params.put("content", content);
			// The contact text is sent under the "qq" key.
			params.put("qq", contact);

		} catch (FileNotFoundException e) {
			// The picked image is gone: send nothing rather than feedback without it.
			e.printStackTrace();
			Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		
		HttpRequest.post("http://www.service.example/", "service_ball/ball/", "feedback/savefeedback.do", params,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						HttpResult result = new HttpResult();
						// The response is passed through HttpResult.decode before it is read. Only
						// code 0 shows the success toast and closes the screen; any other code
						// leaves the form open without a message.
						response = result.decode(response);
						int code = response.optInt("code");
						if (code == 0) {
							Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_success), Toast.LENGTH_SHORT).show();
							finish();
						}
					}
					@Override
					public void onFailure(int status, Header[] headers, Throwable throwable, JSONObject response) {
						// On a network or HTTP failure the form stays filled, so the user can tap
						// save again.
						Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_fail), Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * 意见与建议字数统计
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			// Counts characters of the whole text after each change, for example "hello" gives
			// "5/200".
			tvNum.setText(String.format("%1$d/200", str.length()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		// The page end is recorded before the session pause, the reverse of the order used in
		// onResume.
		MobclickAgent.onPageEnd("feedback");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("feedback");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply its fonts to every view this activity
		// inflates.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

}

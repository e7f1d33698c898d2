/*
 * Base fragment for pages. It keeps a notification TextView that shows one entry of a
 * NotificationResult and opens that entry's link in a browser on tap, and it provides a storage
 * permission check. The result and the view can arrive in either order: setNotificationView binds
 * the view and shows any result already set, while setNotificationInfo stores the result and
 * updates the view if one is bound. Both record the shown index, which the click listener reads
 * when tapped.
 */
package com.ixvitro.tvapp.Fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.NotificationResult;
import com.ixvitro.tvapp.R;

/**
 * @fn	public class PageFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback
 *
 * @brief	ページ基底fragment、お知らせView設定、権限許可など担当
 *
 * @ingroup	ページfragments
 * @{
 */
public class PageFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Null until setNotificationView runs; until then setNotificationInfo only stores the result.
	 */
	protected TextView notificationView;
	protected NotificationResult notificationResult;
	/** The entry the notification view shows, which a tap opens. */
	private int shownNotificationNo;

	/** @brief	指定Noのお知らせ情報を設定する */
	public void setNotificationInfo(NotificationResult _notificationResult, int _notificationNo) {
		notificationResult = _notificationResult;
		if(_notificationNo >= notificationResult.infolist.length) _notificationNo = 0;
		shownNotificationNo = _notificationNo;
		if(notificationView != null)  {
			if(notificationResult.infolist.length > 0) {
				notificationView.setVisibility(View.VISIBLE);
				setStyle(_notificationNo);
				notificationView.setText(notificationResult.infolist[_notificationNo].contents);
			}else  {
				notificationView.setText("");
				notificationView.setVisibility(View.GONE);
			}
		}
	}

	/** @brief	お知らせViewスタイル設定 */
	private void setStyle(int _notificationNo) {
		//もし linkurl指定があった場合 青テキスト下線
		String linkurl = notificationResult.infolist[_notificationNo].linkUrl;
		if(linkurl != null && !linkurl.equals("")) {
			notificationView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBluePrimaryDark));
			notificationView.setPaintFlags(notificationView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			notificationView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
			notificationView.setPaintFlags(notificationView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}

	/** @brief	お知らせView設定関数
		     	指定Noのお知らせ情報を設定する */
	public void setNotificationView(View v,  int notificationNo) {
		// Binds the view every time it is called, so a recreated layout picks up the stored
		// result.
		notificationView = (TextView) v.findViewById(R.id.txt_notification);
		if(notificationResult != null) {
			if(notificationResult.infolist.length > 0) {
				if(notificationNo >= notificationResult.infolist.length) {
					notificationNo = 0;
				}
				notificationView.setVisibility(View.VISIBLE);
				notificationView.setText(notificationResult.infolist[notificationNo].contents);
				setStyle(notificationNo);
			} else {
				notificationView.setText("");
				notificationView.setVisibility(View.GONE);
			}
		} else {
			notificationView.setText("");
			notificationView.setVisibility(View.GONE);
		}

		// The click opens the entry shown at the time, which a later setNotificationInfo call may
		// change.
		shownNotificationNo = notificationNo;
		notificationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(notificationResult != null) {
					// Read when tapped, not captured when bound, so it follows later
					// setNotificationInfo calls.
					int finalNotiIndex = shownNotificationNo;
					if(notificationResult.infolist[finalNotiIndex].linkUrl != null && notificationResult.infolist[finalNotiIndex].linkUrl.length() > 0) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationResult.infolist[finalNotiIndex].linkUrl));
						startActivity(browserIntent);
					}
				}
			}
		});
	}

	/** @brief	書き込み権限登録関数 */
	public boolean checkWritePermission() {
		if (ContextCompat.checkSelfPermission(this.getContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
						Constant.PERMISSIONS_REQUEST_READ_WRITE_STORAGE);
			} else {
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
						Constant.PERMISSIONS_REQUEST_READ_WRITE_STORAGE);
			}
			return false;
		} else {
			return true;
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Passes the result to the superclass only; this class grants nothing from it.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Empty default that subclasses may override; HomeFragment overrides it with another empty
	 * body.
	 */
	public void setCurrentActionProgram(Program program) {

	}
}

/** @} ページ基底fragment  */

package com.ixvitro.tvapp.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.Data.Model.Program;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/**
 * Helpers shared by the screens and the API calls.
 */
public class Utils {

	/** The lowercase hex MD5 of the string's UTF-8 bytes, 32 characters. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when a network is connected. */
	public static boolean checkNetConnect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Shows a dialog with a positive button; with singleButton false it also has the negative
	 * button.
	 */
	public static void showAlertDialog(Context context, String title, String message, int positiveTextId,
			DialogInterface.OnClickListener positiveListener, boolean singleButton, int negativeTextId,
			DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveTextId, positiveListener);
		if (!singleButton)
			builder.setNegativeButton(negativeTextId, negativeListener);
		builder.show();
	}

	/** The app's versionCode, or -1 when the package cannot be read. */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** Unix seconds of now minus the given days, as text. */
	public static String getEpoch(int daysAgo) {
		return String.valueOf(getEpochInt(daysAgo));
	}

	/** Unix seconds of now minus the given days. */
	public static int getEpochInt(int daysAgo) {
		return (int) (System.currentTimeMillis() / 1000 - daysAgo * 86400L);
	}

	/** STREAMING_TYPE_LIVE while the program is on air (starttime <= now < endtime), else VOD. */
	public static int streamingTypeByTime(Program program) {
		long now = getEpochInt(0);
		if (Long.parseLong(program.starttime) <= now && now < Long.parseLong(program.endtime))
			return GiraffePlayer.STREAMING_TYPE_LIVE;
		return GiraffePlayer.STREAMING_TYPE_VOD;
	}

	/** Deletes a downloaded program: its file and its playlist (gtvid.m3u8). */
	public static void deleteProgramFile(String gtvid) {
		File dir = new File(Constant.DOWNLOAD_DIRECTORY);
		new File(dir, gtvid).delete();
		new File(dir, gtvid + ".m3u8").delete();
	}
}

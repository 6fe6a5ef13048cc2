/*
 * Caps editable text at a fixed char count, shortening pasted or typed input so it fits, and shows
 * one prebuilt warning toast when input is cut or refused.
 */
package kr.co.draledor.pops.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import kr.co.draledor.pops.R;

public class TextLengthInputFilter implements InputFilter{
	private int mMaxCount;
	private Context mContext;
	private Toast mShowToastMessage;

	public TextLengthInputFilter(Context ctx, int maxCount){ 
		mContext = ctx;
		mMaxCount = maxCount;

		mShowToastMessage = Toast.makeText(mContext,
				mContext.getResources().getString(R.string.warning_input_text_limit, mMaxCount), Toast.LENGTH_SHORT);
	} 

	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
		// room left once the replaced range of dest is removed
		int keep = mMaxCount - (dest.length() - (dend - dstart));
		if(keep <= 0) {
			if(!TextUtils.isEmpty(source)) {
				mShowToastMessage.show();
			}
			return ""; 
		}else if(keep >= end - start) {
			return null;
		}else {
			mShowToastMessage.show();
			// Keep becomes an end index into source, and a trailing high surrogate is dropped so a
			// surrogate pair is never split. Example: max 10, dest 8 chars, nothing replaced,
			// source "abcd" from 0 gives keep 2, which returns "ab".
			keep += start;
			if(Character.isHighSurrogate(source.charAt(keep - 1)))
				--keep;

			if(keep == start)
				return "";

			return source.subSequence(start, keep);
		} 
	}
}

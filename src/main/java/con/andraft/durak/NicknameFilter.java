/*
 * Nickname input filter: it drops any insertion containing '#' or a space, and any insertion once
 * signInput already exceeds 10 characters.
 */
package con.andraft.durak;

import android.text.InputFilter;
import android.text.Spanned;

class NicknameFilter implements InputFilter
{
	final OptionsActivity activity;

	NicknameFilter(OptionsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		for (int i = start; i < end; i++)
		{
			if(source.charAt(i) == '#' || source.charAt(i) == ' ')
			{
				return "";
			}
		}
		if(activity.signInput != null && activity.signInput.getText().length() > 10)
		{
			return "";
		}
		// null accepts the insertion unchanged.
		return null;
	}
}

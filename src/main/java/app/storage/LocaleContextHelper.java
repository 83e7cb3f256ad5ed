/*
 * Builds a Context whose resources use a locale given as a tag such as "de_DE". parseLocaleTag
 * splits a recognised tag into language and country, and createLocalizedContext applies that pair
 * to the Configuration it passes to createConfigurationContext and wraps the result. An
 * unrecognised tag is passed through whole as the language, with an empty country.
 */
package app.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleContextHelper {
	
	/**
	 * Locale.setDefault changes the process-wide default as well, not only the returned context.
	 * The Configuration taken from the resources is changed in place by setLocale before it is
	 * passed on.
	 */
	public static ContextWrapper createLocalizedContext(Context context, String localeTag) {
		String language, country;
		String[] localeSegments;
		localeSegments = parseLocaleTag(localeTag);
		
		language = localeSegments[0];
		country = localeSegments[1];		
		Context mContext = context;
		Locale  mNewLocale = new Locale(language, country);
		Configuration configuration = mContext.getResources().getConfiguration();
		Locale.setDefault(mNewLocale);
		configuration.setLocale(mNewLocale);
		mContext = context.createConfigurationContext(configuration);
		return new ContextWrapper(mContext);
	}
	
	/**
	 * Only the listed tags are split at "_": "pt_BR" gives {"pt", "BR"}, while "en_US" gives
	 * {"en_US", ""}. A null tag throws NullPointerException at the first equals.
	 */
	public static String[] parseLocaleTag(String localeTag) {
		String language = localeTag;
		String country = "";
		
		if (language.equals("ar_SA") ||
				language.equals("cs_CZ") ||
				language.equals("da_DK") ||
				language.equals("de_DE") ||
				language.equals("el_GR") ||
				language.equals("es_ES") ||
				language.equals("fi_FI") ||
				language.equals("fr_FR") ||
				language.equals("hr_HR") ||
				language.equals("hu_HU") ||
				language.equals("in_ID") ||
				language.equals("it_IT") ||
				language.equals("iw_IL") ||
				language.equals("ja_JP") ||
				language.equals("km_KH") ||
				language.equals("ko_KR") ||
				language.equals("ku_TR") ||
				language.equals("nl_NL") ||
				language.equals("no_NO") ||
				language.equals("pl_PL") ||
				language.equals("pt_BR") ||
				language.equals("pt_PT") ||
				language.equals("ro_RO") ||
				language.equals("ru_RU") ||
				language.equals("sl_SI") ||
				language.equals("sr_SP") ||
				language.equals("sr_CS") ||
				language.equals("sv_SE") ||
				language.equals("th_TH") ||
				language.equals("tr_TR") ||
				language.equals("vi_VN") ||
				language.equals("zh_CN") ||
				language.equals("zh_HK") ||
				language.equals("zh_TW")) {
			language = localeTag.split("_")[0];
			country = localeTag.split("_")[1];
		}
		
		return new String[]{language, country};
	}
}

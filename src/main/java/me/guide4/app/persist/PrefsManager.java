/*
 * Keeps app settings in shared preferences through the droidparts base class: the session and the
 * language data are stored as Gson JSON strings, and tokens, flags and paths as plain values. The
 * language list and the language filter depend on each other. The filter keeps only codes that are
 * present in the list. Reading an empty filter fills it from the device locale, or from EN, and
 * saves it, so getFilterLanguage can write preferences as a side effect.
 */
package me.guide4.app.persist;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.guide4.app.R;
import me.guide4.app.model.Session;

import org.droidparts.persist.AbstractPrefsManager;

public class PrefsManager extends AbstractPrefsManager{

    public PrefsManager(Context ctx) {
		super(ctx, 2);
	}

	public void setSession(Session session) {
        // A null session is passed on as a null string rather than serialized, so getSession gives
        // null again for it.
        String sessionStr = null;
        if (session != null) {
            Gson gson = new Gson();
            sessionStr = gson.toJson(session);
        }

        saveString("session", sessionStr);
    }

    public Session getSession() {
        Session session = null;

        String sessionStr = getPreferences().getString("session", null);
        if (sessionStr != null) {
            Gson gson = new Gson();

            session = gson.fromJson(sessionStr, Session.class);
        }

        return session;
    }

    public String getApiHost() {
        // When nothing has been saved under api_host, the api_host string resource is returned
        // instead.
        return getPreferences().getString("api_host",
                getContext().getString(R.string.api_host));
    }

    public void setVoiceover(boolean voiceover) {
        saveBoolean("voiceover", voiceover);
    }

    public boolean getVoiceover() {
        return getPreferences().getBoolean("voiceover", true);
    }
	
	public void setFbExpDate(long fbExpDate) {
    	saveLong("fb_expiration", fbExpDate);
    }
	
	public void setFbToken(String fbToken) {
    	saveString("fb_token", fbToken);
    }
	
	public String getFbToken() {
        return getPreferences().getString("fb_token", "");
    }

	
	public void setGPToken(String gpToken) {
    	saveString("gp_token", gpToken);
    	// Each new token gets an expiry one hour ahead: 60 * 60 * 1000 = 3,600,000 ms added to the
    	// current time.
    	saveLong("gp_expiration", System.currentTimeMillis() + 60 * 60 * 1000);
    }
	
	public String getGPToken() {
        return getPreferences().getString("gp_token", "");
    }

	
	public void setLoggedInViaSoc(boolean isSoc) {
    	saveBoolean("is_logged_in_via_soc", isSoc);
    }
	
	public void setMapPath(String mapPath) {
        saveString("map_path", mapPath);
    }
	
	public String getMapPath() {
        return getPreferences().getString("map_path", "");
    }
	
	public void setGCMId(String gcmId) {
		saveString("gcm_reg_id", gcmId);
	}
	
	public void setLanguagesList(HashMap<String, String> languagesList) {
		// Nothing happens for an empty map or one equal to the stored list, so the filter is only
		// rechecked when the list really changes.
		if (!languagesList.isEmpty() && !languagesList.equals(getLanguagesList())) {
			saveString("langs_list", new Gson().toJson(languagesList));

            List<String> correctLangs = new ArrayList<String>();
            // Codes missing from the new list are dropped from the filter; e.g. filter [EN, FR]
            // with a new list holding only EN leaves [EN].
            for (String lang: getFilterLanguage()) {
                if (languagesList.get(lang) != null) {
                    correctLangs.add(lang);
                }
            }
            if (correctLangs.isEmpty()) {
                // An empty result is passed as null rather than as an empty JSON array.
                correctLangs = null;
            }
            setFilterLanguage(correctLangs);
        }
	}

    public HashMap<String, String> getLanguagesList() {
        String languagesListStr = getPreferences().getString("langs_list", null);

        HashMap<String, String> languagesList;
        if (languagesListStr != null) {
            Gson gson = new Gson();
			languagesList = gson.fromJson(languagesListStr, HashMap.class);
        } else {
            languagesList = new HashMap<String, String>();
            // With no saved list, the list is built from the languages string array. Each entry is
            // split at its first | into a code and a name, e.g. "EN|English" gives key EN. So
            // every entry must contain a |.
            String[] stringArray = getContext().getResources().getStringArray(R.array.languages);
            for(String s: stringArray) {
                String [] splitResult = s.split("\\|", 2);
                languagesList.put(splitResult[0], splitResult[1]);
            }
        }

            return languagesList;
    }

    public List<String> getFilterLanguage() {
        List<String> langCode = new ArrayList<String>();
        String langsStr = getPreferences().getString("lang_of_filter", null);
        if (langsStr != null) {
            Gson gson = new Gson();
            langCode = gson.fromJson(langsStr, ArrayList.class);
        }

        // An empty or missing filter is replaced by the device language in upper case, e.g. "fr"
        // becomes "FR". When that code is not in the language list, EN is used, and the choice is
        // saved.
        if (langCode.isEmpty()) {
            String osLang = Locale.getDefault().getLanguage().toUpperCase();
            if (getLanguagesList().get(osLang) == null) {
                osLang = "EN";
            }
            langCode = Arrays.asList(osLang);
            setFilterLanguage(langCode);
        }
        
        return langCode;
    }

    public void setFilterLanguage(List<String> langCode) {
        saveString("lang_of_filter", langCode != null ? new Gson().toJson(langCode) : null);
    }
}

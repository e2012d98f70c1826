/*
 * Holds the inputs of one speech request along with a WebviewView reference. Each instance stamps
 * itself with an id built from the clock when it is constructed.
 */
package taltezo.common.hybridframe.data;

import taltezo.common.hybridframe.view.WebviewView;

import java.util.Date;

public class SpeechData {

    private String type;
    
	private String language;
	private String text;
	private String idf_lang;
	private String callback;

	private WebviewView wvv;
	
	// MP3文件路径
	private String mp3_path;
	
	// 按创建时间生成的语音编号
	private String utteranceId;	

	/**
	 * The id is the current time in milliseconds as a decimal string; a clock reading of 1234 ms
	 * gives "1234". Two objects built in the same millisecond get the same id.
	 */
	public SpeechData() {
		utteranceId = "" + new Date().getTime();
	}

	/**
	 * There is no setter, so the id stays fixed for the life of the object.
	 */
	public String getUtteranceId() {
		return utteranceId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getIdf_lang() {
		return idf_lang;
	}

	public void setIdf_lang(String idf_lang) {
		this.idf_lang = idf_lang;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public WebviewView getWvv() {
		return wvv;
	}

	public void setWvv(WebviewView wvv) {
		this.wvv = wvv;
	}
	
	public String getMp3_path() {
		return mp3_path;
	}

	public void setMp3_path(String mp3_path) {
		this.mp3_path = mp3_path;
	}	

}

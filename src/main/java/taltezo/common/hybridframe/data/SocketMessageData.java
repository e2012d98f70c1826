/*
 * Carries the fields of one socket message as plain strings plus one int, each behind a get/set
 * pair that stores and returns the value unchanged. No parsing or validation happens here. Unset
 * strings read as null and ring_delay_mintunes reads as 0.
 */
package taltezo.common.hybridframe.data;

public class SocketMessageData {
	private String command;
	private String content;
	private String alarm_title;
	private String alarm_message;
	private String order_id;
	/**
	 * Stored as a plain String with no format check on the value.
	 */
	private String from_uuid;
	private String voice_from;
	
	// 数据媒体类型
	private String media_type;

	private String web_content;
	private String web_id;
	private String callback;
	/**
	 * An int, so a missing value cannot be told apart from an explicit 0.
	 */
	private int ring_delay_mintunes;
	
	public String getFrom_uuid() {
		return from_uuid;
	}
	public void setFrom_uuid(String from_uuid) {
		this.from_uuid = from_uuid;
	}
	
	public String getVoice_from() {
		return voice_from;
	}
	public void setVoice_from(String voice_from) {
		this.voice_from = voice_from;
	}
	
	public String getMedia_type() {
		return media_type;
	}
	public void setMedia_type(String media_type) {
		this.media_type = media_type;
	}
	public String getCommand() {
		return command;
	}
	public void setCommand(String command) {
		this.command = command;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public String getAlarm_title() {
		return alarm_title;
	}
	public void setAlarm_title(String alarm_title) {
		this.alarm_title = alarm_title;
	}
	public String getAlarm_message() {
		return alarm_message;
	}
	public void setAlarm_message(String alarm_message) {
		this.alarm_message = alarm_message;
	}	
	public String getOrder_id() {
		return order_id;
	}
	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}		
	public String getWeb_content() {
		return web_content;
	}
	public void setWeb_content(String web_content) {
		this.web_content = web_content;
	}
	/**
	 * Returned exactly as set; null when the message carried no value.
	 */
	public String getCallback() {
		return callback;
	}
	public void setCallback(String callback) {
		this.callback = callback;
	}
	/**
	 * Any int is accepted by the setter, including negatives.
	 */
	public int getRing_delay_mintunes() {
		return ring_delay_mintunes;
	}
	public void setRing_delay_mintunes(int ring_delay_mintunes) {
		this.ring_delay_mintunes = ring_delay_mintunes;
	}
	public String getWeb_id() {
		return web_id;
	}
	public void setWeb_id(String web_id) {
		this.web_id = web_id;
	}
	
}

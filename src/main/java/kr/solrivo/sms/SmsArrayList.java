/*
 * Keeps one process-wide queue of pending SMS records and two flags, all static, so every new
 * SmsArrayList() shares them. Senders add a record before sending, remove it by its SmshisNum once
 * sending succeeds, and read the live list to decide whether to retry.
 */
package kr.solrivo.sms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmsArrayList {
	/**
	 * Starts true; a no-service result in smsSendService starts a retry only while it is true and
	 * then clears it, until smsSend.onStart finds the queue empty and sets it again.
	 */
	public static boolean NOServiceFlag = true;
	static boolean smsSendFlag;
	public static ArrayList<HashMap<String,Object>> smsList = new ArrayList<HashMap<String,Object>>();
	private static HashMap<String,Object>map = new HashMap<String,Object>();
	
	public static void setSmsMap(String childName, String phoneNumber, String smshisNum, String content){
		 
		// A new map per call keeps each queued record separate; the static map field just points
		// at the latest one.
		map = new HashMap<String,Object>();
		map.put("childName", childName);
		map.put("phoneNumber", phoneNumber);
		map.put("SmshisNum", smshisNum);
		map.put("content", content);
		smsList.add(map);
	}
	
	public void smsMap()
	{
		for(int i = 0; i < smsList.size(); i++)
		{
		    Map<String,Object> item = smsList.get(i);
		}
	}
	
	public static void clearSmsMapItem(String smshisNum)
	{

        for(int i = 0; i < smsList.size(); i++){
        	HashMap<String, Object> map = SmsArrayList.smsList.get(i);
        	if(map.get("SmshisNum").equals(smshisNum)){
            	smsList.remove(i);
        	}
        }
		
		for(int i = 0; i < smsList.size(); i++)
		{
		   Map<String,Object> item = smsList.get(i);
		}
		
	}
	
	public static void clearSmsMapItemAll()
	{
		smsList.clear();
	}
	
	public static void setNOServiceFlag(){
		NOServiceFlag = true;
	}
	
	public static boolean getNOServiceFlag(){
		return NOServiceFlag;
	}
	
	 public static void setsmsSendFlag(){
		 smsSendFlag = true;
	 }
	
	 public static boolean getsmsSendFlag(){
		  return smsSendFlag;
	 }
	 
	 public static ArrayList<HashMap<String, Object>> getSmsArrayList(){
		 return smsList;
	 }
	 
}

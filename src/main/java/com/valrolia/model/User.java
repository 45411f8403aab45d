/*
 * Holds the app user's account. createNewUser fills the fields needed to register, getUserJSON
 * writes a subset of the fields into a JSON string by hand, and setUserJSON reads a server
 * response back into some of the fields. The fields are package-private with plain getters and
 * setters. isWithMainAccount and getUserID_String derive values from them, and both alias and
 * main_account treat the text "false" specially.
 */
package com.valrolia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONObject;

public class User implements Parcelable{

    /**
     * Null until set; getUserID_String and getUserJSON both treat null as "no id yet".
     */
    Integer id;
    String name;
    String mail;
    /**
     * Kept exactly as given and written into the getUserJSON output.
     */
    String pwd;
    String language;
    String country;
    String timezone;
    String alias;
    String main_account;
    String mobile_id;

    /**
     * Stored and returned by reference; getUserJSON does not include them.
     */
    ArrayList<Group> groups;
	ArrayList<Building> buildings;


    Integer notifications;
    Integer mobile_status;


    /**
     * Filled by setUserJSON (0 when missing) and never written by getUserJSON.
     */
    Integer account_id;

    Integer mobile_system;

    Integer commercial_check;




    public String getUserID_String()
    {
        // Returns the id as text, so 42 gives "42", and returns null rather than the text "null"
        // when no id is set.
        if ( id == null )
            return null;
        else
            return "" + this.id;
    }

    /**
     * Only the six given fields are set and id stays null. getUserJSON for this user therefore
     * writes "id":null, and alias, main_account and mobile_id come out as the quoted text "null".
     */
    public static User createNewUser(String mail, String pwd, String language, String country, Integer mobile_system, String timezone) {

        User user = new User();

        user.setMail(mail);
        user.setPwd(pwd);
        user.setLanguage(language);
        user.setCountry(country);
        user.setMobile_system(mobile_system);
        user.setTimezone(timezone);

        return user;

    }


        public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMain_account() {
        return main_account;
    }

    public void setMain_account(String main_account) {
        this.main_account = main_account;
    }

    public String getMobile_id() {
        return mobile_id;
    }

    public void setMobile_id(String mobile_id) {
        this.mobile_id = mobile_id;
    }

    public Integer getNotifications() {
        return notifications;
    }

    public void setNotifications(Integer notifications) {
        this.notifications = notifications;
    }

    public Integer getMobile_status() {
        return mobile_status;
    }

    public void setMobile_status(Integer mobile_status) {
        this.mobile_status = mobile_status;
    }

    public ArrayList<Building> getBuildings() {
        return buildings;
    }

    public void setBuildings(ArrayList<Building> buildings) {
        this.buildings = buildings;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    public void setAccount_id(Integer account_id) {
        this.account_id = account_id;
    }

    public Integer getAccount_id() {
        return account_id;
    }

    public Integer getMobile_system() {
        return mobile_system;
    }

    public void setMobile_system(Integer mobile_system) {
        this.mobile_system = mobile_system;
    }

    public Integer getCommercialCheck() {
        return commercial_check;
    }

    public void setCommercialCheck(Integer commercialCheck) {
        this.commercial_check = commercialCheck;
    }

	/**
	 * Built by string concatenation, each string field quoted and escaped. A null id is written as
	 * the literal null, and a null string field is written as the quoted text "null". The same
	 * applies to alias, since only "false" is special. notifications, mobile_status and
	 * mobile_system are quoted, so 1 becomes "1". name, account_id, commercial_check, groups and
	 * buildings are not written.
	 */
	public String getUserJSON(){
		
		String json = "{\"id\":" + this.id;
        json +=  ",\"mail\":" + JSONObject.quote(String.valueOf(this.mail));
        json +=  ",\"pwd\":" + JSONObject.quote(String.valueOf(this.pwd));
        json +=  ",\"language\":" + JSONObject.quote(String.valueOf(this.language));
        json +=  ",\"country\":" + JSONObject.quote(String.valueOf(this.country));
        json +=  ",\"timezone\":" + JSONObject.quote(String.valueOf(this.timezone));

        // An alias of "false" is written as the JSON literal false
        json +=  ",\"alias\":" + (!"false".equals(this.alias) ? JSONObject.quote(String.valueOf(this.alias)) : "false");
        json +=  ",\"main_account\":" + JSONObject.quote(String.valueOf(this.main_account));
        json +=  ",\"mobile_id\":" + JSONObject.quote(String.valueOf(this.mobile_id));

        // A null Integer concatenates as null, so an unset notifications is written as
        // "notifications":"null", and the same holds for the two lines below.
        json +=  ",\"notifications\":\"" + this.notifications + "\"";
        json +=  ",\"mobile_status\":\"" + this.mobile_status + "\"";
        json +=  ",\"mobile_system\":\"" + this.mobile_system + "\"";

		json +=  "}";
		
        return json;
	}

    public void setUserJSON(JSONObject json){
        // optInt gives 0 when "id" is missing, so id is non-null after this call even if the
        // response carries no id.
        id = json.optInt("id");
        // The address is read from the key "email", while getUserJSON writes it under "mail".
        mail = json.optString("email");
        language = json.optString("language");
        country = json.optString("country");
        timezone = json.optString("timezone");
        name = json.optString("name");

        // Only these seven fields change. pwd, alias, main_account, mobile_id and the remaining
        // fields keep their previous values.
        account_id = json.optInt("account_id");
    }

    public boolean isWithMainAccount(){

        // The main account may come as the string "false"
        if(main_account != null && !"false".equals(main_account) )
            return true;
        else
            return false;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}

/*
 * Serializable profile of one signed-in account: identity and contact data, card and prepaid
 * details, cars, drivers, permits, system info and a list of key/value settings. All of it is
 * filled through setters and read back mostly unchanged. A few getters normalize on the way out:
 * the base URL loses escaped slashes and surrounding blanks, and phone number and prefix never
 * return null. The three feature checks combine a global SysInfo flag with the first matching
 * per-user Setting. They read SysInfo from the user held by the PangoData singleton rather than
 * from this object, so that user and its SysInfo must be set before any check is called.
 */
package com.belnenor.pangousa.models;

import com.belnenor.pangousa.PangoData;

import java.io.Serializable;
import java.util.ArrayList;

public class PangoUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * String fields given "" here start non-null, so their getters return "" until a setter stores
	 * something else. Fields without an initializer, such as state, zip_code and prepaid_expiry,
	 * start as null, and so do the list fields.
	 */
	private String account_num = "";
	private String address = "";
	private float balance;
	private String baseURL = "";
	private ArrayList<CarStatus> carsStatus;
	private String city = "";
	private String country = "";
	private ArrayList<DriverInformation> driverInformation;
	private String email = "";
	private String expiry_date = "";
	private String first_name = "";
	private boolean hasCars;
	private boolean isContactPerson;
	private boolean isRegistrationFinished;
	private String last_4_digits = "";
	private String last_name = "";
	private String phoneNumber = "";
	private String prefix = "";
	private String prepaid_card_id = "";
	private int canPark;
	private String cannotParkMessage;
	private SysInfo sysInformation;
	private ArrayList<Setting> settings;
	private String prepaid_expiry;
	private int prepaid_status;
	private String state;
	private int web_user_id;
	private String zip_code;
	private int account_id;
	/**
	 * Read as a flag by isReminderServiceOn: 1 means on, and 0 or any other value means off.
	 */
	private int hasReminderService;
	private double reminderServicePrice;

    private ArrayList<Permit> permits;


	public int getAccount_id() {
		return account_id;
	}

	public void setAccount_id(int account_id) {
		this.account_id = account_id;
	}

	public String getAccount_num() {
		return account_num;
	}

	public void setAccount_num(String account_num) {
		this.account_num = account_num;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public float getBalance() {
		return balance;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public String getBaseURL() {
		// The regex \\/ matches a backslash followed by a slash, so JSON-style escaped slashes are
		// unescaped before trimming; for example, a stored "a\/b " comes back as "a/b".
		return baseURL.replaceAll("\\\\/", "/").trim();
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public ArrayList<CarStatus> getCarsStatus() {
		return carsStatus;
	}

	public void setCarsStatus(ArrayList<CarStatus> carsStatus) {
		this.carsStatus = carsStatus;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public ArrayList<DriverInformation> getDriverInformation() {
		return driverInformation;
	}

	public void setDriverInformation(
			ArrayList<DriverInformation> driverInformation) {
		this.driverInformation = driverInformation;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getExpiry_date() {
		return expiry_date;
	}

	public void setExpiry_date(String expiry_date) {
		this.expiry_date = expiry_date;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public boolean isHasCars() {
		return hasCars;
	}

	public void setHasCars(boolean hasCars) {
		this.hasCars = hasCars;
	}

	public boolean isContactPerson() {
		return isContactPerson;
	}

	public void setContactPerson(boolean isContactPerson) {
		this.isContactPerson = isContactPerson;
	}

	public boolean isRegistrationFinished() {
		return isRegistrationFinished;
	}

	public void setRegistrationFinished(boolean isRegistrationFinished) {
		this.isRegistrationFinished = isRegistrationFinished;
	}

	public String getLast_4_digits() {
		return last_4_digits;
	}

	public void setLast_4_digits(String last_4_digits) {
		this.last_4_digits = last_4_digits;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public String getPhoneNumber() {
		// Null, which the setter accepts, is turned into "" so callers can concatenate or compare
		// without a null check; getPrefix below does the same.
		if (this.phoneNumber == null)
			return "";
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPrefix() {
		if (this.prefix == null)
			return "";
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrepaid_card_id() {
		return prepaid_card_id;
	}

	public void setPrepaid_card_id(String prepaid_card_id) {
		this.prepaid_card_id = prepaid_card_id;
	}

	public String getPrepaid_expiry() {
		return prepaid_expiry;
	}

	public void setPrepaid_expiry(String prepaid_expiry) {
		this.prepaid_expiry = prepaid_expiry;
	}

	public int getPrepaid_status() {
		return prepaid_status;
	}

	public void setPrepaid_status(int prepaid_status) {
		this.prepaid_status = prepaid_status;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getWeb_user_id() {
		return web_user_id;
	}

	public void setWeb_user_id(int web_user_id) {
		this.web_user_id = web_user_id;
	}

	public String getZip_code() {
		return zip_code;
	}

	public void setZip_code(String zip_code) {
		this.zip_code = zip_code;
	}

	public int getCanPark() {
		return canPark;
	}

	public void setCanPark(int canPark) {
		this.canPark = canPark;
	}

	public String getCannotParkMessage() {
		return cannotParkMessage;
	}

	public void setCannotParkMessage(String cannotParkMessage) {
		this.cannotParkMessage = cannotParkMessage;

	}
	public SysInfo getSysInfo() {
		return sysInformation;
	}

	public void setSysInfo(SysInfo sis) {
		this.sysInformation = sis;
	}

	public boolean isReminderServiceOn() {
		return hasReminderService == 1;
	}

	public double getReminderServicePrice() {
		return reminderServicePrice;
	}

	public void setReminderServicePrice(double reminderServicePrice) {
		this.reminderServicePrice = reminderServicePrice;
	}

	public ArrayList<Setting> getSettings() {
		return settings;
	}

	public void setSettings(ArrayList<Setting> settings) {
		this.settings = settings;
	}

	/**
	 * Returns false unless the global parkoMode equals 1. When it does, the result comes from the
	 * first Setting whose key is "parkingAvailability": "1" gives true and any other value gives
	 * false. If settings is null or holds no such key, the result is true. Example: parkoMode 1
	 * with a setting "parkingAvailability"="0" gives false.
	 */
	public boolean getParkingAvailability(){
		boolean paModeEnabled = true, ppModeEnabled = true;

		//first check what is set as global flag - sysInfo
		if(PangoData.getInstance().getPangoUser().getSysInfo().parkoMode != 1) {
			return false;
		}

		//then the first user specific setting sent by the server decides; enabled when absent
		if(settings != null){
			for(Setting s:settings){
				if(s.getK().equals("parkingAvailability")){
					ppModeEnabled = s.getV().equals("1");
					// Stopping at the first match means a later duplicate of the same key is
					// ignored.
					break;
				}
			}
		}

		return  (paModeEnabled && ppModeEnabled);
	}

    /**
     * Follows the same pattern as getParkingAvailability. The global gate is
     * SysInfo.isMapDataProvider() and the per-user key is "bestParkingMode"; a missing setting
     * list or key leaves the mode enabled.
     */
    public boolean getBestParkingMode(){
        boolean paModeEnabled = true;
        boolean ppModeEnabled = true;

        //first check what is set as global flag - sysInfo
        if(!PangoData.getInstance().getPangoUser().getSysInfo().isMapDataProvider()) {
            return false;
        }

        //then the first user specific setting sent by the server decides; enabled when absent
        if(settings != null){
            for(Setting s:settings){
                if(s.getK().equals("bestParkingMode")){
                    ppModeEnabled = s.getV().equals("1");
                    break;
                }
            }
        }

        return  (paModeEnabled && ppModeEnabled);
    }

	/**
	 * Unlike the two checks above, the default here is off. With the global flag on, the result is
	 * true only if a "receiveNotifications" setting exists and its value is exactly "1".
	 */
	public boolean getReceiveNotifications(){
		boolean ppModeEnabled = false;

		//first check what is set as global flag - sysInfo
		if(!PangoData.getInstance().getPangoUser().getSysInfo().isReceiveNotifications()) {
			return false;
		}

		//then the first user specific setting sent by the server decides; disabled when absent
		if(settings != null){
			for(Setting s:settings){
				if(s.getK().equals("receiveNotifications")){
					ppModeEnabled = s.getV().equals("1");
					break;
				}
			}
		}

		return ppModeEnabled;
	}

	@Override
	public String toString() {
		// Prints the raw baseURL field, not the unescaped value getBaseURL returns, and shows
		// unset reference fields as "null".
		return "PangoUser [account_num=" + account_num + ", address="
				+ address + ", balance=" + balance + ", baseURL=" + baseURL
				+ ", carsStatus=" + carsStatus + ", city=" + city
				+ ", country=" + country + ", driverInformation="
				+ driverInformation + ", email=" + email + ", expiry_date="
				+ expiry_date + ", first_name=" + first_name + ", hasCars="
				+ hasCars + ", isContactPerson=" + isContactPerson
				+ ", isRegistrationFinished=" + isRegistrationFinished
				+ ", last_4_digits=" + last_4_digits + ", last_name="
				+ last_name + ", phoneNumber=" + phoneNumber + ", prefix="
				+ prefix + ", prepaid_card_id=" + prepaid_card_id
				+ ", canPark=" + canPark + ", cannotParkMessage="
				+ cannotParkMessage + ", sysInformation=" + sysInformation
				+ ", settings=" + settings + ", prepaid_expiry="
				+ prepaid_expiry + ", prepaid_status=" + prepaid_status
				+ ", state=" + state + ", web_user_id=" + web_user_id
				+ ", zip_code=" + zip_code + ", account_id=" + account_id
				+ ", hasReminderService=" + hasReminderService
				+ ", reminderServicePrice=" + reminderServicePrice + "]";
	}

    /**
     * Returns the stored permit list, which is null until setPermits is called.
     */
    public ArrayList<Permit> getPermits() {
        return permits;
    }

    public void setPermits(ArrayList<Permit> permits) {
        this.permits = permits;

    }
}

/*
 * Shared constants for the app: keys for intent extras and shared preferences, fixed strings and
 * URLs, a name comparator for map rows, and the category, action, label and value names used for
 * event tracking. The nested classes only group constants; apart from the two non-final default
 * strings, nothing here changes at runtime.
 */
package com.pelrofen.mindr;

import android.content.Intent;
import android.graphics.LightingColorFilter;

import java.util.Comparator;
import java.util.Map;

public final class C {
  public static final String EmptyString = "";
  /**
   * Namespace URI of the android: prefix in resource XML; attribute lookups by namespace need this
   * exact string.
   */
  public static final String ANDROIDNS="http://schemas.android.com/apk/res/android";
  
  /**
   * FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from a non-activity
   * context such as a service or receiver.
   */
  public static final int ServiceFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
  /**
   * The multiply color keeps every channel unchanged and the add color 0xFF adds 255 to blue only,
   * so blue saturates: a grey pixel 0x808080 becomes 0x8080FF, and white stays white. The alpha
   * bytes of both arguments are ignored.
   */
  public static final LightingColorFilter MenuButtonColorFilter = new LightingColorFilter(0xFFFFFFFF, 0xFF);
  /**
   * Measured in days; in milliseconds this is 30 × 86,400,000 = 2,592,000,000, which is above the
   * int maximum of 2,147,483,647, so such math needs long.
   */
  public static final int DEFAULT_EXPIRY_DAYS = 30;
  /**
   * Prefix of a star plus a trailing space; its length is 2, which matters when stripping it back
   * off.
   */
  public static final String ContactNew = "* ";
  /**
   * Two-pipe delimiter; given to String.split as a regex it would be an alternation of empty
   * patterns and split between every character, so it needs quoting there.
   */
  public static final String ContactDelim = "||";
  /**
   * Space, colon, space: a three-character separator.
   */
  public static final String ContactViewDelim = " : ";
  /**
   * String prefix; with a name such as Work it yields Profile_Work.
   */
  public static final String PROFILE_PREFIX = "Profile_";
  /**
   * Not final, so this default and the next can be reassigned at runtime, and the new value is
   * seen across the whole process.
   */
  public static String DefaultGroupEmail = "support@vendor.example";
  public static String DefaultGroupSubscription = "http://vendor.example/subscribe";
  /**
   * Unlike the two defaults above, this URL is final.
   */
  public static final String FeedbackURL = "http://feedback.vendor.example";
  
  /**
   * Key names for rows held as Map<String,String>.
   */
  public static class Maps {
    public static final String NAME = "name";
    public static final String RAW = "raw";
    public static final String DATA = "data";
    
    /**
     * Orders rows by their NAME entry with String.compareTo, which is case-sensitive: Bob sorts
     * before alice because 'B' (66) is less than 'a' (97). A row with no NAME entry on either side
     * throws NullPointerException.
     */
    public static final Comparator<Map<String,String>> StringMapCompare = new Comparator<Map<String, String>>() {
      @Override
      public int compare(Map<String, String> lhs, Map<String, String> rhs) {
        return lhs.get(C.Maps.NAME).compareTo(rhs.get(C.Maps.NAME));
      }
    };

  }
  /**
   * Intent extra keys, each prefixed with the package name so they stay distinct from extras added
   * by other apps.
   */
  public static class Extras {
    public static final String NAME = "com.pelrofen.mindr.NAME";
    public static final String PHOTO = "com.pelrofen.mindr.PHOTO";
    public static final String TITLE = "com.pelrofen.mindr.TITLE";
    public static final String GPS = "com.pelrofen.mindr.GPS";
    public static final String GESTURE = "com.pelrofen.mindr.GESTURE";
    public static final String ALTPASSWORD = "com.pelrofen.mindr.ALTPASSWORD";
    public static final String RESULT = "com.pelrofen.mindr.RESULT";
    public static final String ID = "com.pelrofen.mindr.ID";
    public static final String EDIT = "com.pelrofen.mindr.EDIT";
    public static final String VALUES = "com.pelrofen.mindr.VALUES";
    public static final String Recipient = "com.pelrofen.mindr.Recipient";
    public static final String Message = "com.pelrofen.mindr.Message";
    public static final String DIALOG = "com.pelrofen.mindr.DIALOG";
    public static final String PASSWORD = "com.pelrofen.mindr.PASSWORD";
    public static final String IMAGE_PREF = "com.pelrofen.mindr.ImagePref";
    public static final String IMAGE_NAME = "com.pelrofen.mindr.ImageName";
    public static final String THUMB_PREF = "com.pelrofen.mindr.ThumbPref";
    public static final String THUMB_NAME= "com.pelrofen.mindr.ThumbName";
    public static final String THUMB_SIZE = "com.pelrofen.mindr.ThumbSize";
    public static final String AccountInfo = "com.pelrofen.mindr.AccountInfo";
    public static final String TripInfo = "com.pelrofen.mindr.TripInfo";
    public static final String TripStart = "com.pelrofen.mindr.TripStart";
    public static final String SAVE_ID = "com.pelrofen.mindr.SaveID";
    
  }
  /**
   * Key names inside shared preferences; changing a value orphans data already stored under the
   * old key.
   */
  public static class Prefs{
    public static final String CurrentStatePrefs = "mindrPersonalProtect";
    public static final String DeviceID = "DID";
    /**
     * Holds a MindrState.State name; BootReceiver and DeviceStatusReceiver parse it with valueOf,
     * so it must always be an exact enum constant name.
     */
    public static final String CurrentState = "CurrentState";
    public static final String PreviousState = "PreviousState";
    public static final String WarnEndTime = "WarnEndTime";
    public static final String MonitorEndTime = "MonitorEndTime";
    
    public static final String ProfileDefaultsCreated = "ProfileDefaults";
    public static final String CurrentProfile = "CurrentProfile";
    
    public static final String GPSCurrentState = "GPSCurrentState";
    
    public static final String SnoozeDefaults = "SnoozeDefaults";
    public static final String SNOOZE_OPTIONS = "Snooze";
    /**
     * A suffix, not a full key; appended to another key to form a temporary variant.
     */
    public static final String SnoozeTemp = "_temp";
    public static final String CurrentSnooze = "CurrentSnooze";
    
    /**
     * Suffix appended to another key, giving a key that ends in Gesture.
     */
    public static final String GestureSuffix = "Gesture";
    
    public static final String SysWSRoot ="sysWSURL";
    public static final String CSRF = "csrf";
    public static final String SessionToken = "SessionToken";
    public static final String MinVersion = "minVersion";
    
    public static final String LoginDomain = "LoginDomain";
    /**
     * The stored key text is Rands, not LoginUID, so search saved preferences by this value.
     */
    public static final String LoginUID = "Rands";
    public static final String Login = "Login";
    public static final String LoginToken = "LoginToken";
    public static final String LoginSession = "LoginSession";
    public static final String LoginTime = "LoginTime";
    public static final String LoginView = "LoginView";
    
    /**
     * These group and subscription keys store short abbreviated text, so the stored key differs
     * from the constant name.
     */
    public static final String GroupLogo = "GLogo";
    public static final String GroupName = "GName";
    public static final String GroupInfo = "GInfo";
    public static final String GroupEmail = "GEmail";
    public static final String GroupSubscription = "GSubscription";
    public static final String SubscriptionCode = "SCode";
    public static final String SubscriptionName = "SName";
    public static final String SubscriptionExpiry = "SExpiry";
    public static final String TrialExpiryTime = "TrialExpiryTime";
    public static final String GroupDisableContacts = "GDisableContacts";
    
    public static final String TripStart = "TripStart";
    public static final String TripInfo = "TripInfo";
    public static final String TripPic = "TripPic";
    public static final String TripPicThumb = "TripPicThumb";
    public static final String TripImageStyle = "TripImageStyle";
    
    public static final String DailyMessages_Execute = "DMExec";
    public static final String DailyMessages_Check = "DMCheck";
    public static final String ExpiringCheck = "ExpiringCheck";
    /**
     * Stored key is the lowercase flogout.
     */
    public static final String ForcedLogout = "flogout";
    
    public static final String MOTD_View = "MOTDView";
    public static final String MOTD_Check = "MOTDCheck";
    public static final String MOTD_Current = "MOTDCurrent";
    
    public static final String DataVersion = "DataVersion";
    public static final String EmergencyText = "EmergencyText";
  }
  /**
   * Category strings for tracked events; some values repeat across groups, such as EULA as both
   * category and action and Settings as both action and label, so the group a value is passed in
   * decides its meaning.
   */
  public static class GACategory {
    public static final String EULA = "EULA";
    public static final String Password = "Password";
    public static final String ProfilePref = "ProfileSetting";
    public static final String System = "System";
    public static final String Action = "Action";
  }
  public static class GAAction {
    public static final String EULA = "EULA";
    public static final String Accept = "Accept";
    public static final String Reject = "Reject";
    public static final String Help = "Help";
    public static final String About = "About";
    public static final String Support = "Support";
    public static final String MOTDNew = "MOTDNew";
    public static final String MOTD = "MOTD";
    public static final String Duress = "Duress";
    public static final String Reboot = "Reboot";
    public static final String Menu = "Menu";
    public static final String Settings = "Settings";
    public static final String Checkin = "Checkin";
    public static final String Panic = "Panic";
    public static final String TripInfo = "TripInfo";
    public static final String WidgetDisabled = "WidgetDisabled";
    public static final String WidgetEnabled = "WidgetEnabled";
    public static final String Open = "Open";
    public static final String EndCall = "EndCall";
    public static final String EndEmergency = "EndEmergency";
    public static final String Call = "Call";
    public static final String ChoosePic = "ChoosePic";
    public static final String TakePic = "TakePic";
    public static final String ClearPic = "ClearPic";
    public static final String Feedback = "Feedback";
    public static final String ClearUsageLog = "ClearUsageLog";
    public static final String SendUsageLog = "SendUsageLog";
    public static final String ViewUsageLog = "ViewUsageLog";
    public static final String CancelWarning = "CancelWarning";
    public static final String TextFail = "TextFail";
    public static final String GestureFail = "GestureFail";
    public static final String CurrentActivity = "CurrentActivity";
    public static final String Gesture = "Gesture";
    public static final String Text = "Text";
    public static final String Call2 = "Call2";
    public static final String Start = "Start";
    public static final String SetupWizard = "SetupWizard";
    public static final String Login = "Login";
    public static final String Stop = "Stop";
    public static final String Pref = "SetPreference";
    
  }
  /**
   * Label strings attached to tracked events.
   */
  public static class GALabel {
    public static final String Splash = "Splash";
    public static final String MonitorMenu = "MonitorMenu";
    public static final String Settings = "Settings";
    public static final String Main = "Main";
    public static final String Monitor = "Monitor";
    public static final String Gesture = "Gesture";
    public static final String Notification = "Notification";
    public static final String Emergency = "Emergency";
    public static final String Dialog = "Dialog";
    public static final String Warning = "Warning";
    public static final String AccountInfo = "AccountInfo";
    public static final String Widget = "Widget";
    public static final String TripInfo = "TripInfo";

  }
  /**
   * Numeric event values: 1 for a page, 2 for a button.
   */
  public static class GAValue {
    public static final int Page = 1;
    public static final int Button = 2;
  }
}

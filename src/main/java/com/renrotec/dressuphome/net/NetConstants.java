/*
 * Shared constants for the HTTP tasks: endpoint URLs built from one host, header names and values,
 * server error strings, and the JSON field names used in request and response bodies. Request
 * classes get these constants by implementing the interface, so each name is reachable unqualified
 * inside them.
 */
package com.renrotec.dressuphome.net;

public interface NetConstants {

	/**
	 * The host can be overridden through the system property dressuphome.host. It is read once,
	 * when the interface is initialized, and every endpoint below concatenates it at that moment,
	 * so setting the property later changes none of them.
	 */
	final static String HOST = System.getProperty("dressuphome.host", "http://203.0.113.10");
	final static String REGISTER_METHOD = HOST + "/Api/Account/Register";
	final static String LOGIN_METHOD = HOST + "/Api/Account/Login";
	/**
	 * The positional placeholders are filled by String.format. LoadSceneRequest passes the scene
	 * itemId first and the device value second.
	 */
	final static String LOAD_SCENE_METHOD = HOST + "/Api/UserSuite/GetUserSuite?userSuiteId=%1$s&deviceId=%2$s";
	final static String SAVE_SCENE_METHOD = HOST + "/Api/UserSuite/UpdateUserSuite";
	final static String DELETE_SCENE_METHOD = HOST + "/Api/UserSuite/DeleteUserSuite?userSuiteId=%1$s";
	final static String IMPORT_ITEMS_METHOD = HOST + "/Api/UserSuite/GetItems";
	/**
	 * %1$s is used twice, in the path and in the query key. For example, arguments "Room", 7, 1
	 * and false give GetRoomImage?RoomItemId=7&deviceId=1&getZoomImage=false.
	 */
	final static String IMPORT_IMAGE_METHOD = HOST + "/Api/Images/Get%1$sImage?%1$sItemId=%2$s&deviceId=%3$s&getZoomImage=%4$s";
	final static String LIST_SCENE_METHOD = HOST + "/Api/UserSuite/GetAllUserSuite";
	final static String GET_ITEM_OF_DAY_METHOD = HOST + "/Api/UserSuite/GetItemOfDay";
	final static String SUBMIT_ITEM_OF_DAY_METHOD = HOST + "/Api/UserSuite/SubmitItemOfDay?itemId=%1$s&itemType=%2$s";
	/**
	 * As with the image template, the first argument repeats: "Dress" and 4 give
	 * /Api/DressItems/BuyDressItem?DressItemId=4.
	 */
	final static String BUY_ITEM_METHOD = HOST + "/Api/%1$sItems/Buy%1$sItem?%1$sItemId=%2$s";

	final static String HEADER_EXPIRES_FIELD = "expires";
	final static String COOKIE_HEADER = "Cookie";
	final static String CONTENT_TYPE_HEADER = "Content-Type";
	final static String JSON_MIME = "application/json";
	final static String SET_COOKIE_HEADER = "Set-Cookie";

	final static String AUTH_TOKEN_FIELD = "AuthToken";
	final static String AUTH_EXPIRES_FIELD = "AuthExpires";
	final static String SUCCESS_FIELD = "Success";
	final static String DATA_FIELD = "Data";
	/**
	 * ERROR_FIELD and ERROR_MESSAGE_FIELD hold the same key, so either one reads the same response
	 * field.
	 */
	final static String ERROR_FIELD = "ErrorMessage";
	final static String NO_TOKEN_ERROR_MSG = "No token data";
	final static String SERVER_ERROR_MSG = "Server error";
	final static String USER_EXISTS_ERROR_MSG = "UserAlreadyExistsException";
	final static String INVALID_CREDENTIALS_ERROR_MSG = "InvalidCredentialsException";
	final static String PASSWORD_TOO_SHORT_ERROR_MSG = "PasswordTooShortException";
	final static String ERROR_CODE_FIELD = "ErrorCode";
	final static String ERROR_MESSAGE_FIELD = "ErrorMessage";
	final static String HEADER_TOKEN_FIELD = ".ASPXAUTH";
	final static String CHARSET_HEADER = "charset";
	final static String CHARSET_UTF8 = "utf-8";

	final static String USERNAME_FIELD = "Username";
	final static String PASSWORD_FIELD = "Password";
	final static String CONFIRM_PASSWORD_FIELD = "ConfirmPassword";

	final static String ID_FIELD = "Id";
	final static String NAME_FIELD = "Name";
	final static String APPERIENCE_ITEMS_FIELD = "AppearanceItems";
	final static String DRESS_ITEMS_FIELD = "DressItems";
	final static String ROOMS_FIELD = "Rooms";
	/**
	 * This differs from NAME_FIELD only by case. JSON keys are case-sensitive, so the two
	 * constants name different fields.
	 */
	final static String ROOM_NAME_FIELD = "name";
	final static String ROOM_ITEMS_FIELD = "RoomItems";
	final static String INTERIOR_ITEMS_FIELD = "InteriorItems";
	final static String LAST_CHANGE_DATE_FIELD = "LastChangedDate";
	final static String IMAGE_FIELD = "ImageSuite";
	final static String ITEM_ID_FIELD = "itemId";
	final static String IS_MODEL_FIELD = "isModel";
	final static String SORT_ORDER_FIELD = "sortOrder";
	final static String LEFT_POSITION_FIELD = "leftPosition";
	final static String TOP_POSITION_FIELD = "topPosition";
	final static String PHOTO_FIELD = "photoPath";

	final static String[] ITEM_TYPES = {"Appearance", "Room", "Dress", "Interior"};
}

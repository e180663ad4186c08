package weibo4andriod;

import java.io.File;

import weibo4andriod.http.AccessToken;

/**
 * Plain stand-in for the Sina Weibo SDK (a sign-in and posting service that can't be had here): only the members
 * the app calls. It refuses an empty account as Weibo does (HTTP 401) and answers a status with the text it was given.
 */
public class Weibo {
    public static String CONSUMER_KEY = "fentara";
    public static String CONSUMER_SECRET = "fentara";
    private String token;

    public AccessToken getXAuthAccessToken(String user, String password, String mode) throws WeiboException {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            throw new WeiboException("40302:Error: auth faild!", 401);
        }
        return new AccessToken(user + ":" + mode, CONSUMER_SECRET);
    }

    public void setToken(String token, String tokenSecret) {
        this.token = token;
    }

    public Status updateStatus(String text) throws WeiboException {
        if (token == null) {
            throw new WeiboException("40302:Error: auth faild!", 401);
        }
        return new Status(text);
    }

    public Status uploadStatus(String text, File image) throws WeiboException {
        if (!image.exists()) {
            throw new WeiboException("40045:Error: not supported image type!", 400);
        }
        return updateStatus(text);
    }
}

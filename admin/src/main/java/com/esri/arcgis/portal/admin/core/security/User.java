/*
 * A mutable bean with chained setters, where toJSON and fromJSON map each field to a JSON key of
 * the same name and store userLevel as its enum name. The password is whatever text the document
 * holds. SiteManager encrypts it before storing and decrypts it to compare, so a User read from
 * the store carries encrypted text.
 */
package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

/** A portal user as kept in the config store (users/<username>); the password is the stored, encrypted text. */
public class User {

    public enum UserLevel { LEVEL1, LEVEL2 }

    private String username;
    private String password;
    private String fullName;
    private String firstName;
    private String lastName;
    private String email;
    private String description;
    /**
     * Defaults to 0, which is also what fromJSON gives when the key is absent.
     */
    private int securityQuestionIdx;
    private String securityQuestionAnswer;
    private UserLevel userLevel;
    private String role;

    public User setUsername(String username) {
        this.username = username;
        return this;
    }

    public User setPassword(String password) {
        this.password = password;
        return this;
    }

    public User setFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }

    public User setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public User setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public User setEmail(String email) {
        this.email = email;
        return this;
    }

    public User setDescription(String description) {
        this.description = description;
        return this;
    }

    public User setSecurityQuestionIdx(int securityQuestionIdx) {
        this.securityQuestionIdx = securityQuestionIdx;
        return this;
    }

    public User setSecurityQuestionAnswer(String securityQuestionAnswer) {
        this.securityQuestionAnswer = securityQuestionAnswer;
        return this;
    }

    public User setUserLevel(UserLevel userLevel) {
        this.userLevel = userLevel;
        return this;
    }

    public User setRole(String role) {
        this.role = role;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public UserLevel getUserLevel() {
        return userLevel;
    }

    public String getRole() {
        return role;
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out. fromJSON's
     * optString(key, null) then reads them back as null, which keeps the round trip exact.
     */
    public JSONObject toJSON() {
        return new JSONObject().put("username", username).put("password", password)
            .put("fullName", fullName).put("firstName", firstName).put("lastName", lastName)
            .put("email", email).put("description", description)
            .put("securityQuestionIdx", securityQuestionIdx)
            .put("securityQuestionAnswer", securityQuestionAnswer)
            .put("userLevel", userLevel == null ? null : userLevel.name()).put("role", role);
    }

    public static User fromJSON(JSONObject json) {
        // An unknown stored name, such as "LEVEL3", makes UserLevel.valueOf below throw
        // IllegalArgumentException.
        String level = json.optString("userLevel", null);
        return new User().setUsername(json.optString("username", null))
            .setPassword(json.optString("password", null))
            .setFullName(json.optString("fullName", null))
            .setFirstName(json.optString("firstName", null))
            .setLastName(json.optString("lastName", null))
            .setEmail(json.optString("email", null))
            .setDescription(json.optString("description", null))
            .setSecurityQuestionIdx(json.optInt("securityQuestionIdx"))
            .setSecurityQuestionAnswer(json.optString("securityQuestionAnswer", null))
            .setUserLevel(level == null ? null : UserLevel.valueOf(level))
            .setRole(json.optString("role", null));
    }
}

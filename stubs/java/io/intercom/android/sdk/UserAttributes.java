// Stand-in for the Intercom Android SDK's UserAttributes (io.intercom.android:intercom-sdk).
package io.intercom.android.sdk;

public class UserAttributes {
    private final String email;
    private final String phone;

    private UserAttributes(Builder builder) {
        email = builder.email;
        phone = builder.phone;
    }

    public static class Builder {
        private String email;
        private String phone;

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }

    @Override
    public String toString() {
        return "UserAttributes{" +
                "email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}

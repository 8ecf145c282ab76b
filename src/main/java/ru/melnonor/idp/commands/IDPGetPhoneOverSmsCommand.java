/*
 * Carries a phone number and a request identifier, both changeable after construction, together
 * with a callback.
 */
package ru.melnonor.idp.commands;

public class IDPGetPhoneOverSmsCommand extends IDPCommand {

    private String phone;
    private String reqIdent;

    public IDPGetPhoneOverSmsCommand(String phone, String reqIdent, IDPCommandCallback callback) {
        super(callback);
        this.phone = phone;
        this.reqIdent = reqIdent;
    }

    public String getReqIdent() {
        return reqIdent;
    }

    public void setReqIdent(String reqIdent) {
        this.reqIdent = reqIdent;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        // Prints the phone and request identifier but not the inherited id that the base toString
        // shows.
        return "IDPGetPhoneOverSmsCommand{" +
                "phone='" + phone + '\'' +
                ", reqIdent='" + reqIdent + '\'' +
                '}';
    }
}

/*
 * Mutable holder for a set of account and display flags, numeric values and strings, filled all at
 * once by its constructor. Most fields have a getter and setter, but enabled, showContestador,
 * showLegal and showLanguageSelector can only be set through the constructor.
 */
package es.dravonix.app.juasapp.huawei.utils;

public class Status {
    private boolean join_adr;
    private boolean rec_local;
    private int mgm_user;
    private int mgm_friend;
    private boolean admob;
    private boolean has_promo;
    private String register;
    private String mgm_method;
    /**
     * The default of true is always replaced, because the constructor assigns this field from its
     * Boolean argument.
     */
    private boolean enabled = true;
    private boolean showContestador;
    private boolean showLegal;
    private boolean isBanned;
    private boolean showLanguageSelector;

    /**
     * Parameter order differs from field order: mgm_method comes right after mgm_friend, before
     * admob. Passing null for enabled throws NullPointerException when the Boolean is unboxed.
     */
    public Status(boolean join_adr, boolean rec_local, int mgm_user, int mgm_friend, String mgm_method, boolean admob, boolean has_promo, String register, Boolean enabled, boolean showContestador, boolean showLegal, boolean isBanned, boolean showLanguageSelector) {
        this.join_adr = join_adr;
        this.rec_local = rec_local;
        this.mgm_user = mgm_user;
        this.mgm_friend = mgm_friend;
        this.admob = admob;
        this.has_promo = has_promo;
        this.register = register;
        this.mgm_method = mgm_method;
        this.enabled = enabled;
        this.showContestador = showContestador;
        this.showLegal = showLegal;
        this.isBanned = isBanned;
        this.showLanguageSelector = showLanguageSelector;
    }

    /**
     * The int and boolean fields are exposed through boxed types here and in getRec_local; the
     * matching setters unbox, so passing null to setMgm_user, setMgm_friend or setRec_local throws
     * NullPointerException.
     */
    public Integer getMgm_user() {
        return mgm_user;
    }

    public void setMgm_user(Integer mgm_user) {
        this.mgm_user = mgm_user;
    }

    public Integer getMgm_friend() {
        return mgm_friend;
    }

    public void setMgm_friend(Integer mgm_friend) {
        this.mgm_friend = mgm_friend;
    }


    public String getMgm_method() {
        return mgm_method;
    }

    public void setMgm_method(String mgm_method) {
        this.mgm_method = mgm_method;
    }

    public boolean isAdmob() {
        return admob;
    }

    public void setAdmob(boolean admob) {
        this.admob = admob;
    }

    public boolean isHas_promo() {
        return has_promo;
    }

    public void setHas_promo(boolean has_promo) {
        this.has_promo = has_promo;
    }


    public String getRegister() {
        return register;
    }

    public void setRegister(String register) {
        this.register = register;
    }

    public Boolean getRec_local() {
        return rec_local;
    }

    public void setRec_local(Boolean rec_local) {
        this.rec_local = rec_local;
    }

    public boolean isJoin_adr() {
        return join_adr;
    }

    public void setJoin_adr(boolean join_adr) {
        this.join_adr = join_adr;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isShowContestador() {
        return showContestador;
    }

    public boolean isShowLegal() {
        return showLegal;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public void setBanned(boolean banned) {
        isBanned = banned;
    }

    public boolean isShowLanguageSelector() {
        return showLanguageSelector;
    }
}

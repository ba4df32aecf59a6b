/*
 * Holds only public static final String constants and no logic, so other code can use these names
 * instead of repeating the literals. Most values start with "MKT_", some with "DEV_", and a few
 * have no prefix. Each is a compile-time constant, so Java copies its value into every class that
 * uses it, and changing a value means recompiling those classes.
 */
package es.dravonix.app.juasapp.huawei.utils;

public class ConstantsAnalytics {

    /**
     * Constant names and their values do not always match word for word, so when searching the
     * code for a value, search by the literal text rather than by the name.
     */
    public static final String SPLASH_SCREEN_NAME = "MKT_Splash";
    public static final String RESULT_SCREEN_NAME = "MKT_Resultado_Generar_Broma";
    public static final String LEGALES_GRABACION = "MKT_Legales_Generar_Grabacion";
    public static final String CREATE_COMPRA = "MKT_Compra";
    /**
     * This value ends with an underscore, unlike the other MKT_ values.
     */
    public static final String COMPRA_EXITOSA = "MKT_Compra_Exitosa_Bromas_";
    public static final String CREATE_BROMA = "MKT_Broma";
    public static final String CREATE_USER = "MKT_Usuario";
    /**
     * errorParam, positionParam and tokenParam hold plain words without the MKT_ prefix.
     */
    public static final String errorParam = "Error_Message";
    public static final String LIST_SCREEN_NAME = "MKT_Listado";
    public static final String BUSCADOR = "MKT_Buscador";
    public static final String PURCHASES_SCREEN_NAME = "MKT_Compras";
    public static final String JOKES_SCREEN_NAME = "MKT_Mis_Bromas";
    public static final String JOKES_PLAY_EVENT = "MKT_Mis_Bromas_Reproduccion";
    public static final String JOKES_DOWNLOAD_EVENT = "MKT_Mis_Bromas_Descarga";
    public static final String JOKES_SHARE_EVENT = "MKT_Mis_Bromas_Comparticion";
    public static final String JOKES_DOWNLOAD_COMPLETE = "MKT_Fichero_Descargado";
    public static final String JOKES_COPY_COMPLETE = "MKT_Fichero_Copiado";
    public static final String CONTESTADOR_PLAY_EVENT = "MKT_Reproduccion_Contestador";
    public static final String positionParam = "Position";
    public static final String EXAMPLES_PLAY_EVENT = "MKT_Ejemplos_Reproduccion";
    public static final String EXAMPLES_SCREEN_NAME = "MKT_Ejemplos";
    public static final String CONFIRM_SCREEN_NAME = "MKT_Pantalla_Continuar";
    public static final String CREATE_TASK_SCREEN_NAME = "MKT_Detalle_Broma";
    public static final String CONFIRM_BUTTON_SCREEN = "MKT_Continuar";
    public static final String nombreAbromado = "MKT_NombreAbromado";
    public static final String numErroneo = "MKT_Num_Erroneo";
    public static final String tokenParam = "Token";
    public static final String contenido = "MKT_Contenido";
    /**
     * The constants from universeParam to versionParam each hold "MKT_" followed by a single word.
     */
    public static final String universeParam = "MKT_Universo";
    public static final String idiomaParam = "MKT_Idioma";
    public static final String mccParam = "MKT_MCC";
    public static final String mncParam = "MKT_MNC";
    public static final String paqueteParam = "MKT_Paquete";
    public static final String fuenteParam = "MKT_Fuente";
    public static final String monedaParam = "MKT_Moneda";
    public static final String valorParam = "MKT_Valor";
    public static final String urlParam = "MKT_URL";
    public static final String versionParam = "MKT_Version";
    public static final String idUsuario = "MKT_idUsuario";
    public static final String idBroma = "MKT_idBroma";
    public static final String destino = "MKT_Destino";
    public static final String HELP_SCREEN_NAME = "MKT_Mail";
    public static final String resultadoParam = "MKT_Resultado";
    public static final String CONFIG_SCREEN_NAME = "MKT_Configuracion_Section";
    public static final String TERMS_SCREEN_NAME = "MKT_Terminos_y_Condiciones";
    public static final String VALORACION = "MKT_Valoracion";
    public static final String RECOMMEND_SHARE = "MKT_Compartir";
    public static final String RECOMMEND_SCREEN_NAME = "MKT_Member_Get_Member";
    public static final String countryUsuario = "MKT_Pais";
    public static final String LOGIN_GOOGLE = "MKT_Login_Into_Google";
    public static final String Open_Language_Selection = "MKT_Open_Language_Selection";
    public static final String Language_Selected = "MKT_Language_Selected";
    public static final String dialBroma = "MKT_Dial";
    public static final String nuevoId = "MKT_NuevoId";
    /**
     * The five register constants share the "Register_" prefix; signaturePurchase and
     * originalPurchase have no prefix.
     */
    public static final String registerUser = "Register_User";
    public static final String registerCode = "Register_Code";
    public static final String registerMode = "Register_Mode";
    public static final String registerCountry = "Register_Country";
    public static final String registerCli = "Register_Cli";
    public static final String signaturePurchase = "SignaturePurchase";
    public static final String originalPurchase = "OriginalPurchase";
    /**
     * The DEV_ values begin here; the scroll values step by ten from 10 to 90, and scrollLastItem
     * ends the run.
     */
    public static final String openFromMgm = "DEV_OpenFromMgm";
    public static final String notifReceived = "DEV_NotifReceived";
    public static final String scrollItem10 = "DEV_Scroll_10";
    public static final String scrollItem20 = "DEV_Scroll_20";
    public static final String scrollItem30 = "DEV_Scroll_30";
    public static final String scrollItem40 = "DEV_Scroll_40";
    public static final String scrollItem50 = "DEV_Scroll_50";
    public static final String scrollItem60 = "DEV_Scroll_60";
    public static final String scrollItem70 = "DEV_Scroll_70";
    public static final String scrollItem80 = "DEV_Scroll_80";
    public static final String scrollItem90 = "DEV_Scroll_90";
    public static final String scrollLastItem = "DEV_Scroll_Last";
    public static final String notifReceivedPaluego = "DEV_NotifReceivedPaluego";
    /**
     * The value is "DEV_NotifShowed", not a form of this constant's name, and the constant below
     * follows the same pattern.
     */
    public static final String interstitialShowed = "DEV_NotifShowed";
    public static final String interstitialShowedPaluego = "DEV_NotifShowedPaluego";
    /**
     * The value is "MKT_SO", a shortened form that differs from the constant name.
     */
    public static final String operativeSystem = "MKT_SO";
}

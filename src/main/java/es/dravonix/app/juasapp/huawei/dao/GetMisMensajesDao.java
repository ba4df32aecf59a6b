/*
 * Talks to the server's message endpoints for one user: getMensajesList fetches text and voice
 * messages and turns each JSON item into a Mensajes, while the other methods each post a uid, and
 * sometimes a message id, and map the server's res field to a number or boolean. Every request
 * goes through Request.postRequest, and a non-null answer is cast to JSONObject. Only
 * getMensajesList resets and sets lastErrorCode, which error() reads, so after the other calls
 * error() still reflects whatever an earlier call recorded.
 */
package es.dravonix.app.juasapp.huawei.dao;

import android.content.Context;
import android.util.Log;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapp.huawei.data.Mensajes;
import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.MessagesDateComparator;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMisMensajesDao {

	/**
	 * Set only by getMensajesList: reset to NO_ERROR at its start and set to E_UNKNOWN when its
	 * fallback fails.
	 */
	protected static String lastErrorCode = "NO_ERROR";

	/**
	 * Returns this class's code once it records one, otherwise Request's last code, so a null
	 * answer from the server still has a reason.
	 */
	public static final String error() {
		return (lastErrorCode == "NO_ERROR") ? Request.lastErrorCode : lastErrorCode;
	}
/**
 * Builds one list of text and voice messages, sorted by MessagesDateComparator. If the first
 * request or reading its arrays throws, a second request is sent without sc. Messages added before
 * that failure are replaced by the second answer's, or stay when it gives none. Null is returned
 * only when the fallback throws a JSONException; other exceptions there propagate to the caller.
 */
public static final List<Mensajes>  getMensajesList(Context context){
		
		// Cleared first so error() does not report a failure left over from an earlier call.
		lastErrorCode = "NO_ERROR";

		// Starts empty, so a null answer to the first request yields an empty list rather than
		// null, with the reason left in Request's code.
		List<Mensajes> retList = new ArrayList<Mensajes>();


		try {
			String id=Utils.getDID(context);
		JSONObject json=new JSONObject();
			json.put("uid", id);
			json.put("c", Utils.getCountrySaved(context));
			// sc is sent only on this first attempt; the fallback asks with uid and c alone.
			json.put("sc", Utils.getCountrySelectedSaved(context));
			
			Object result =  Request.postRequest("/lua/bromapp/messages/get",json);
		
			// A null answer skips both loops and the fallback; only a throw reaches the outer
			// catch.
			if(result!=null){
				// If the answer is not a JSONObject the cast throws and control goes to the
				// fallback, as it does when the text or voice array is missing.
				JSONObject resultJson = (JSONObject) result;
				JSONArray json_array=resultJson.getJSONArray("text");
				JSONObject item=new JSONObject();
				for (int i = 0; i < json_array.length(); i++) {
					// Each item has its own try, so one item missing uid, read, _id, phone or t is
					// skipped and the rest are still read.
					try {
						Mensajes mensaje = new Mensajes();
						item = json_array.getJSONObject(i);
						mensaje.uid = item.getString("uid");
						mensaje.read = item.getBoolean("read");
						mensaje.id=item.getString("_id");
						mensaje.phone=item.getString("phone");
						mensaje.url="";
						mensaje.tipo="text";
					    mensaje.url="";
					     Long longfecha=item.getLong("t");					
						// t holds seconds; multiplying by 1000 gives the milliseconds Date
						// expects, e.g. 90 becomes 90000.
						long millisecond = longfecha * 1000L;
				  		
					    Date date = new Date();
					    date.setTime(millisecond);
					    // Formatted in the device's default time zone as day/month/year, three
					    // spaces, then 24-hour time; fecha keeps only this string, not the number.
					    String shortfecha = new SimpleDateFormat("dd/MM/yyyy   HH:mm:ss").format(date).toString();
					    Log.v("","Fecha4= "+shortfecha);
				  		mensaje.fecha=shortfecha;
				  		
				  		 // text and name are optional: a missing one becomes an empty string
				  		 // instead of dropping the whole message.
				  		 try {
							mensaje.texto=item.getString("text");
						} catch (Exception e) {
							mensaje.texto="";
							e.printStackTrace();
						} 

                        try {
                            mensaje.nombre=item.getString("name");
                        } catch (Exception e) {
                            mensaje.nombre="";
                            e.printStackTrace();
                        }



                        retList.add(mensaje);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                JSONObject item2=new JSONObject();
                // Read only after the whole text loop, so a missing voice array throws into the
                // fallback after text messages were already added.
                json_array=resultJson.getJSONArray("voice");

                for (int i = 0; i < json_array.length(); i++) {
                    try {
                        Mensajes mensaje = new Mensajes();
                        item2 = json_array.getJSONObject(i);
                        mensaje.uid = item2.getString("uid");
                        mensaje.read = item2.getBoolean("read");
                        mensaje.id=item2.getString("_id");
                        mensaje.phone=item2.getString("phone");
                        // Voice items also require url, so one without it is skipped; texto is
                        // always empty for them.
                        mensaje.url=item2.getString("url");

                        mensaje.tipo="voice";
                        Long longfecha=item2.getLong("t");
                        long millisecond = longfecha * 1000L;

                        Date date = new Date();
                        date.setTime(millisecond);
                        String shortfecha = new SimpleDateFormat("dd/MM/yyyy   HH:mm:ss").format(date).toString();
                        mensaje.fecha=shortfecha;

                        mensaje.texto= "";
                        try {
                            mensaje.nombre=item2.getString("name");
                        } catch (Exception e) {
                            mensaje.nombre="";
                            e.printStackTrace();
                        }

                        retList.add(mensaje);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
		}
		catch (Exception e) {
			// Retry without the selected country
			try{
			e.printStackTrace();
			// getJSONObject throws JSONException when myUserData has no "id" object, so the
			// fallback then returns null before sending anything.
			JSONObject myUserData=DataStore.myUserData.getJSONObject("id");
			String id=Utils.getDID(context);
			JSONObject json=new JSONObject();
			json.put("uid", id);
			json.put("c", Utils.getCountrySaved(context));

			Object result =  Request.postRequest("/lua/bromapp/messages/get",json);
		
			if(result!=null){
                // This answer holds every message again, so those kept from the first one go.
                retList.clear();
                JSONObject resultJson = (JSONObject) result;
                JSONArray json_array=resultJson.getJSONArray("text");
                JSONObject item=new JSONObject();
                // Items are parsed exactly as in the first attempt, with the same required and
                // optional fields per type.
                for (int i = 0; i < json_array.length(); i++) {
                    try {
                        Mensajes mensaje = new Mensajes();
                        item=json_array.getJSONObject(i);
                        mensaje.uid = item.getString("uid");
                        mensaje.read = item.getBoolean("read");
                        mensaje.id=item.getString("_id");
                        mensaje.phone=item.getString("phone");
                        mensaje.tipo="text";
                        mensaje.url="";

                        Long longfecha=item.getLong("t");
                        long millisecond = longfecha * 1000L;

                        Date date = new Date();
                        date.setTime(millisecond);
                        String shortfecha = new SimpleDateFormat("dd/MM/yyyy   HH:mm:ss").format(date).toString();
                        mensaje.fecha=shortfecha;


                        try {
                            mensaje.texto=item.getString("text");
                        } catch (Exception e3) {
                            mensaje.texto="";
                            e3.printStackTrace();
                        }

                        try {
                            mensaje.nombre=item.getString("name");
                        } catch (Exception e3) {
                            mensaje.nombre="";
                            e3.printStackTrace();
                        }

                        retList.add(mensaje);
                    }
                    catch (Exception e2) {
                        e2.printStackTrace();
                    }

                }

                JSONObject item2=new JSONObject();
                json_array=resultJson.getJSONArray("voice");

                for (int i = 0; i < json_array.length(); i++) {
                    try {
                        Mensajes mensaje = new Mensajes();
                        item2=json_array.getJSONObject(i);
                        mensaje.uid = item2.getString("uid");
                        mensaje.read = item2.getBoolean("read");
                        mensaje.id=item2.getString("_id");
                        mensaje.phone=item2.getString("phone");
                        mensaje.url=item2.getString("url");

                        mensaje.tipo="voice";
                        Long longfecha=item2.getLong("t");
                        long millisecond = longfecha * 1000L;

                        Date date = new Date();
                        date.setTime(millisecond);
                        String shortfecha = new SimpleDateFormat("dd/MM/yyyy   HH:mm:ss").format(date).toString();
                        mensaje.fecha=shortfecha;
                        mensaje.texto= "";
                        try {
                            mensaje.nombre=item2.getString("name");
                        } catch (Exception e3) {
                            mensaje.nombre="";
                            e3.printStackTrace();
                        }

                        retList.add(mensaje);
                    }
                    catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
			}
			catch(JSONException e1){
				e1.printStackTrace();
				// Only this path sets E_UNKNOWN; failures in the first attempt never set the code
				// on their own.
				lastErrorCode = "E_UNKNOWN";
				return null;
			}
		}
		// Sorting runs after both the first and the fallback path, but not when null is returned.
		Collections.sort(retList, new MessagesDateComparator());
		return retList;
	}


	/**
	 * Asks the server to unblock messages for Phone, sent under the uid key; true only for a
	 * JSONObject answer whose res equals "ok" ignoring case, false on null, another res or any
	 * exception.
	 */
	public static final boolean unblock(String Phone, Context context){


		try {
			JSONObject json=new JSONObject();
			json.put("uid", Phone);

			Object result =  Request.postRequest("/lua/bromapp/messages/unblock",json);

			if(result!=null) {
				JSONObject resultJson = (JSONObject) result;
				String strresult = resultJson.getString("res");
				if (strresult.equalsIgnoreCase("ok")) {
					return true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();

		}

		return false;

	}

	/**
	 * Returns the unread count when res is "ok", or -1 for a null answer, another res or any
	 * exception, so callers can tell a failure from zero unread.
	 */
	public static final int getNumMessages(String Phone, Context context){


		try {
			JSONObject json=new JSONObject();
			json.put("uid", Phone);

			Object result =  Request.postRequest("/lua/bromapp/messages/unread",json);

			if(result!=null){
				JSONObject resultJson = (JSONObject) result;
				String strresult=resultJson.getString("res");
				if(strresult.equalsIgnoreCase("ok")){
					// getInt throws when unread is missing or not a number, which the catch turns
					// into -1.
					int j=resultJson.getInt("unread");
					Log.v("","Mensajes diez= "+j);
					return j;
				}
			}
		}
		catch (Exception e) {
					e.printStackTrace();

		}

		return -1;

	}

	/**
	 * Posts to the same unread endpoint as getNumMessages but reads its unblock flag: 1 for true,
	 * 0 for false, -1 when the request fails, res is not "ok" or the flag is absent.
	 */
	public static final int isUnblocked(String Phone, Context context){


		try {
			JSONObject json=new JSONObject();
			json.put("uid", Phone);

			Object result =  Request.postRequest("/lua/bromapp/messages/unread",json);

			if(result!=null){
				JSONObject resultJson = (JSONObject) result;
				Log.v("","isUnblocked:"+resultJson.toString());
				String strresult=resultJson.getString("res");
				if(strresult.equalsIgnoreCase("ok")){
					boolean j=resultJson.getBoolean("unblock");
					if(j) { return 1;}
					else return 0;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();

		}

		return -1;

	}

	/**
	 * Marks one text message, chosen by id, as read for Phone; returns 1 when res is "ok" and 0
	 * otherwise, including on any exception.
	 */
	public static final int ReadMessageText(String Phone, String id, Context context){


		try {
			JSONObject json=new JSONObject();
			json.put("uid", Phone);
            json.put("id", id);

			Object result =  Request.postRequest("/lua/bromapp/messages/text/read",json);

			Log.v("","mensajes texto antes OK ");
			if(result!=null){
				JSONObject resultJson = (JSONObject) result;
                // Reading res here already throws when it is missing, so the check below only runs
                // when res exists.
                Log.v("","mensajes texto OK= "+resultJson.getString("res"));

				String strresult=resultJson.getString("res");
				if(strresult.equalsIgnoreCase("ok")){
				    Log.v("","mensajes texto OK ");
					return 1;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();

		}

		return 0;

	}


    /**
     * Reports one voice message as listened on the listen endpoint, with the same 1 or 0 result as
     * ReadMessageText.
     */
    public static final int ListenMessageVoice(String Phone, String id, Context context){


        try {
            JSONObject json=new JSONObject();
            json.put("uid", Phone);
            json.put("id",id);

            Object result =  Request.postRequest("/lua/bromapp/messages/voice/listen",json);

            if(result!=null){
                JSONObject resultJson = (JSONObject) result;

                String strresult=resultJson.getString("res");
                if(strresult.equalsIgnoreCase("ok")){

                    return 1;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }

        return 0;

    }


    /**
     * Removes one text message by id; 1 on res "ok", 0 on a null answer, another res or any
     * exception.
     */
    public static final int RemoveMessageText(String Phone, String id, Context context){


        try {
            JSONObject json=new JSONObject();
            json.put("uid", Phone);
            json.put("id", id);

            Object result =  Request.postRequest("/lua/bromapp/messages/text/remove",json);

            Log.v("","mensajes texto antes OK ");
            if(result!=null){
                JSONObject resultJson = (JSONObject) result;
                Log.v("","mensajes texto OK= "+resultJson.getString("res"));

                String strresult=resultJson.getString("res");
                if(strresult.equalsIgnoreCase("ok")){
                    Log.v("","mensajes texto OK ");
                    return 1;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }

        return 0;

    }


    /**
     * Removes one voice message by id with the same 1 or 0 result as RemoveMessageText.
     */
    public static final int RemoveMessageVoice(String Phone, String id, Context context){


        try {
            JSONObject json=new JSONObject();
            json.put("uid", Phone);
            json.put("id",id);

            Object result =  Request.postRequest("/lua/bromapp/messages/voice/remove",json);

            if(result!=null){
                JSONObject resultJson = (JSONObject) result;

                String strresult=resultJson.getString("res");
                if(strresult.equalsIgnoreCase("ok")){

                    return 1;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }

        return 0;

    }

}

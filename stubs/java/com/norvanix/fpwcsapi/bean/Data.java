/* Stand-in for the call SDK's Data (see Norvanix): application data that the gateway sends. */
package com.norvanix.fpwcsapi.bean;

public class Data {
}

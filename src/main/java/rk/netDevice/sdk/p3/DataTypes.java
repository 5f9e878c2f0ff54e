/*
 * Seven named value kinds, with no data or behavior attached.
 */
package rk.netDevice.sdk.p3;

public enum DataTypes {

    Integer,

    Float,

    Double,

    Switch,

    TemHum,

    String,

    LatLng

}

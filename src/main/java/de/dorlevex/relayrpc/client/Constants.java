/*
 * Reserved method names that mark the internal fetch-next and kill requests.
 */
package de.dorlevex.relayrpc.client;

public interface Constants {

    public static final String KILL_PAYLOAD = "_KILL_";

    public static final String GET_NEXT_PAYLOAD = "_GET_NEXT_";

}

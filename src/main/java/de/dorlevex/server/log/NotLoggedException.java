package de.dorlevex.server.log;

/**
 * Marker-Interface: Meldungen solcher Exceptions werden nicht an den
 * java.util.logging-Logger weitergegeben.
 */
public interface NotLoggedException {

}

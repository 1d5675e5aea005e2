package org.pjsip.pjsua2;

/** Stand-in for the pjsua2 Media: a port of the conference bridge. The stand-in carries no audio. */
public class Media {
}

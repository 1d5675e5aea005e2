/* Stand-in for the native libraries that SipEngine loads by name (crypto, ssl, pjsua2): the build
 * compiles this empty file into each of them, since the pjsua2 stand-in is plain Java. */

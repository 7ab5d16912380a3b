/*
 * Sends debug and info messages to the Logger library, either untagged or under a tag given with
 * each call. The static block configures Logger once, when this class is first used, so the first
 * call to any method here runs that setup before anything is logged. The IfEnabled variants test
 * the constant ENABLED first; while it is false they drop every message.
 */
package com.cylevel.youchat.util;

import com.orhanobut.logger.AndroidLogTool;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.Printer;
import com.orhanobut.logger.Settings;

public class AppLog {

    /**
     * Compile-time constant; while it is false, the bodies of the four IfEnabled methods never
     * reach the logger.
     */
    private static final boolean ENABLED = false;

    public static Printer getLogger( String tag ) {
        return Logger.t( tag );
    }

    public static void logTagged( String tag, String s, Object... args ) {
        getLogger( tag ).d( s, args );
    }

    public static void log( String s, Object... args ) {
        Logger.d( s, args );
    }

    public static void logTaggedInfo( String tag, String s, Object... args ) {
        getLogger( tag ).i( s, args );
    }

    public static void logInfo( String s, Object... args ) {
        Logger.i( s, args );
    }

    public static void logTaggedIfEnabled( String tag, String s, Object... args ) {
        if ( ENABLED ) logTagged( tag, s, args );
    }

    public static void logIfEnabled( String s, Object... args ) {
        if ( ENABLED ) log( s, args );
    }

    public static void logTaggedInfoIfEnabled( String tag, String s, Object... args ) {
        if ( ENABLED ) logTaggedInfo( tag, s, args );
    }

    public static void logInfoIfEnabled( String s, Object... args ) {
        if ( ENABLED ) logInfo( s, args );
    }

    static {
        // Every log line from this process carries the tag "YouChat", shows three stack frames and
        // no thread header, and is printed through Android's Log.
        Settings settings = Logger.init( "YouChat" );
        settings.methodCount( 3 );
        settings.hideThreadInfo();
        settings.logLevel( LogLevel.FULL );
        // Skips one extra stack frame, which matches the single wrapper frame that log, logInfo
        // and the tagged methods add above the Logger call.
        settings.methodOffset( 1 );
        settings.logAdapter( new AndroidLogTool() );
    }
}

package com.vmware.vim.dataservices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * A listener for the Tanuki project WrapperListener interface.
 */
public class WrapperListenerImpl implements WrapperListener
{
   private static final Log _log = LogFactory.getLog( WrapperListenerImpl.class );

   private static final Integer RET_SUCCESS = null;
   private static final Integer RET_FAILURE = 1;
   
   private static final int STARTUP_TIME_MAX = 120000;
   private static final int STOP_TIME_MAX = 120000;
   private static final int STOP_STORE_ATT_MAX = 1;
   private static final int MAX_STORE_ATTEMPTS = 60;

   private DataService _service;

   /**
    * {@inheritDoc}
    */
   public Integer start( String [] args )
   {
      Integer ret = RET_SUCCESS;
      try
      {
         if( _log.isInfoEnabled() == true )
         {
            _log.info( "Starting service" );
         }
         WrapperManager.signalStarting( STARTUP_TIME_MAX );
         _service = DataService.getService( args );
      }
      catch( Throwable t )
      {
         if( _log.isFatalEnabled() == true )
         {
            _log.fatal( "Error starting service: ", t );
         }
         ret = RET_FAILURE;
      }
      return( ret );
   }

   /**
    * {@inheritDoc}
    */
   public int stop( int exitCode )
   {
      try
      {
         int ret = exitCode;
         if( _log.isInfoEnabled() == true )
         {
            _log.info( "Stopping service" );
         }
         
         // TODO: FIX: It is theoretically possible for the DB threads that we
         //            are trying to shut down to be stuck (e.g. trying to acquire the
         //            DataSource connection from the connection pool).
         //            "WrapperManager.signalStopping" will time out after a certain period
         //            of time and exit the process in some way.  This can't be prevented and
         //            the call needs to be called.  (Doing things like checking the result
         //            and invoking System.exit won't work).  The simplest solution would be
         //            for each threaded service to get the ExecService and execute a simple 
         //            test blocking method (like a network service).  For the DB services this
         //            might be "select 1 from dual".  This would ensure that the system appears
         //            alive when beginning the shutdown process.
        
         _service.shutdownServer();         
         
         WrapperManager.signalStopping( STOP_TIME_MAX );
         int storeAttempts = MAX_STORE_ATTEMPTS;
         while (!_service.shutdownStoreFactory(STOP_STORE_ATT_MAX) && --storeAttempts > 0) {
        	 WrapperManager.signalStopping( 2000 );
         }
         WrapperManager.signalStopping( STOP_TIME_MAX );
         _service.shutdownStore();
         if (storeAttempts == 0) {
        	 if( _log.isWarnEnabled() == true )
        		 _log.warn( "Unable to stop store");
        	 _service.terminateStoreFactory();
         }
         _service.shutdownShort();
         WrapperManager.signalStopping( STOP_TIME_MAX );
         _service.shutdownLong();
         if( _log.isInfoEnabled() == true )
         {
            _log.info( "Service successfully stopped." );
         }
         return( ret );
      }
      catch( Throwable e )
      {
         if( _log.isErrorEnabled() == true )
         {
            _log.error( "Error shutting down service: ", e );
         }
         return( RET_FAILURE );
      }
   }

   /**
    * {@inheritDoc}
    */
   public void controlEvent( int event )
   {
      if( _log.isDebugEnabled() == true )
      {
         _log.debug( "Got control event: " + event );
      }
      if( (event == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT)
         && (WrapperManager.isLaunchedAsService() || WrapperManager.isIgnoreUserLogoffs()) )
      {
         // Ignore
      }
      else
      {
         WrapperManager.stop( 0 );
         // Will not get here.
      }
   }

   /**
    * Private constructor.
    */
   private WrapperListenerImpl()
   {
   }

   /**
    * Main method with interfaces with Tanuki.
    * 
    * @param args command line arguments
    */
   public static void main( String [] args )
   {
      WrapperManager.start( new WrapperListenerImpl(), args );
   }
}

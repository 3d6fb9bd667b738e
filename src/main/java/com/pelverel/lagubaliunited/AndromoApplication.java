/*
 * Application subclass that prepares app-wide state when the process starts. attachBaseContext
 * runs before onCreate, so multidex is installed before any other code here runs. onCreate then
 * creates an event bus, stores the application context and resources in static fields, forces the
 * app-wide singletons into existence, starts an analytics agent and initializes ads.
 */
package com.pelverel.lagubaliunited;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
   private Bus eventBus;

   // Application context singleton instance
   private static Context appContext;
   
   private static Resources appResources;
   
   /*
    * Retrieve application context
    */
   public static Context getAppContext() {
      // Returns null until onCreate has run, so code that runs during attachBaseContext or earlier
      // must not rely on it.
      return appContext;
   }
   
   
   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      
      // Allow access to multiple DEX files
      android.support.multidex.MultiDex.install(this);
   }

   
   @Override
   public void onCreate() {
      super.onCreate();

      eventBus = new Bus();

      // Store global references
      appResources = getResources();
      appContext = getApplicationContext();

      // Touch the singleton instances so they get created
      AppComponent StatsProvider = AppComponent.Holder.INSTANCE;
      // Reading the static INSTANCE field makes Java initialize the Holder class. The first read
      // is the one that creates the singleton.
      AppComponent AlarmProvider = AppComponent.Holder.INSTANCE;
      AppComponent HeadphonesProvider = AppComponent.Holder.INSTANCE;
      AppComponent TvModeProvider = AppComponent.Holder.INSTANCE;

      // Init Flurry analytics
      com.flurry.android.FlurryAgent.setVersionName("5.0.12");
      com.flurry.android.FlurryAgent.Builder flurryBuilder = new com.flurry.android.FlurryAgent.Builder();
      flurryBuilder.withLogEnabled(false);
      flurryBuilder.withLogLevel(2);
      flurryBuilder.withListener(new FlurrySessionListener());

      // build() starts the analytics agent with logging off. FlurrySessionListener receives its
      // session callbacks.
      flurryBuilder.build(this, "FLURRY_API_KEY");

      AdManager.init();
      PushComponent PushProvider = PushComponent.Holder.INSTANCE;
      PushComponent deepLinkProvider = PushComponent.Holder.INSTANCE;
   }
}

package com.belnenor.pangousa.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.belnenor.pangousa.PangoData;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.interfaces.DataSynchronizeObserver;
import com.belnenor.pangousa.models.Zone;
import com.belnenor.pangousa.utils.DatePickerFragment;
import com.belnenor.pangousa.utils.DateTimeUtil;
import com.belnenor.pangousa.utils.TimePickerFragment;
import com.belnenor.pangousa.utils.VolleyService;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shown parts handle the best-parking arrival and departure legend and the expand, collapse and
 * slide animations of the control buttons.
 */
public class PangoMapFragment extends SherlockFragment implements 
        DataSynchronizeObserver, 
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener,
        GoogleMap.OnCameraChangeListener,
        VolleyService.VolleyServiceListener {

    private DatePickerFragment arrivalFragmentDatePicker = null, departurefragmentDatePicker = null;
    private TimePickerFragment arrivalFragmentTimePicker = null, departurefragmentTimePicker = null;
    private Button btnSearchBestParkings;
    private Button btn_date_arrival;
    private Button btn_time_arrival;
    private int[] dateValuesDeparture;
    private int[] timeValuesDeparture;
    private int[] dateValues;
    private int[] timeValues;
    private Button btn_date_departure;
    private Button btn_time_departure;
    private boolean isParking;
    private PangoData pangoData;

    /* BEST PARKING Legend Interaction Logic START*/
    private void initTime(){
        // Passing a null locale leaves the formatter on the JVM default locale when printing, so
        // the date buttons follow the device's short date style.
        DateTimeFormatter dtfWithLocale=DateTimeFormat.shortDate().withLocale(null);
        
        DateTime dateTimeArrival=DateTime.now();
        int hour=dateTimeArrival.getHourOfDay();
        int minute=dateTimeArrival.getMinuteOfHour();
        int year=dateTimeArrival.getYear();
        int month=dateTimeArrival.getMonthOfYear();
        int day=dateTimeArrival.getDayOfMonth();
        
        btn_time_arrival.setText(dateTimeArrival.toString("HH:mm"));
        
        // The departure date is read from the shifted value, not from the arrival. An arrival at
        // 22:30 gives a departure at 01:30 on the next day.
        DateTime dateTimeDeparture=dateTimeArrival.plusHours(3);
        btn_time_departure.setText(dateTimeDeparture.toString("HH:mm"));
     
        btn_date_arrival.setText(dtfWithLocale.print(dateTimeArrival));
        btn_date_departure.setText(dtfWithLocale.print(dateTimeDeparture));

        // Precondition: the four value arrays must already exist, with length 3 for dates and 2
        // for times. initTime only writes into them.
        dateValuesDeparture[0]=dateTimeDeparture.getYear();
        dateValuesDeparture[1]=dateTimeDeparture.getMonthOfYear();
        dateValuesDeparture[2]=dateTimeDeparture.getDayOfMonth();
        
        // Joda months are 1 to 12; searchBestParkings passes these values on unchanged.
        dateValues[0]=year;
        dateValues[1]=month;
        dateValues[2]=day;
        
        timeValuesDeparture[0]=dateTimeDeparture.getHourOfDay();
        timeValuesDeparture[1]=dateTimeDeparture.getMinuteOfHour();
        
        timeValues[0]=hour;
        timeValues[1]=minute;
    }
    
    private void searchBestParkings(){
        int departureyear;
        int departuremonth;
        int departuredayOfMonth;
        
        // Each value comes from its picker if one was opened since the last successful search,
        // else from the defaults that initTime wrote.
        if (departurefragmentDatePicker==null){
            
            departureyear=dateValuesDeparture[0];
            departuremonth=dateValuesDeparture[1];
            departuredayOfMonth=dateValuesDeparture[2];
        }else{
            // This local dateValues shadows the field only inside this else branch. The
            // null-picker branch of the arrival block below still reads the field set by initTime.
            int[] dateValues=departurefragmentDatePicker.getDateValues();
            departureyear=dateValues[0];
            departuremonth=dateValues[1];
            departuredayOfMonth=dateValues[2];
        }
        int arrivalyear;
        int arrivalmonth;
        int arrivaldayOfMonth;
        if (arrivalFragmentDatePicker==null){
            arrivalyear=dateValues[0];
            arrivalmonth=dateValues[1];
            arrivaldayOfMonth=dateValues[2];
        }else{
            int[] dateValues=arrivalFragmentDatePicker.getDateValues();
            arrivalyear=dateValues[0];
            arrivalmonth=dateValues[1];
            arrivaldayOfMonth=dateValues[2];
        }
        
        int departurehourOfday;
        int departureminuteOfHour;
        if (departurefragmentTimePicker==null){
            departurehourOfday=timeValuesDeparture[0];
            departureminuteOfHour=timeValuesDeparture[1];
        }else{
            int[] timeValues=departurefragmentTimePicker.getTimeValues();
            departurehourOfday=timeValues[0];
            departureminuteOfHour=timeValues[1];
        }
        
        int arrivalhourOfday;
        int arrivalminuteOfHour;
        
        if (arrivalFragmentTimePicker==null){
            arrivalhourOfday=timeValues[0];
            arrivalminuteOfHour=timeValues[1];
        }else{
            int[] timeValues=arrivalFragmentTimePicker.getTimeValues();
            arrivalhourOfday=timeValues[0];
            arrivalminuteOfHour=timeValues[1];
        }
        
        String departure=DateTimeUtil.getFormatedBestParkingArrivalDeparture(departureyear, departuremonth, departuredayOfMonth, departurehourOfday, departureminuteOfHour);
        
        String arrival=DateTimeUtil.getFormatedBestParkingArrivalDeparture(arrivalyear, arrivalmonth, arrivaldayOfMonth, arrivalhourOfday, arrivalminuteOfHour);
        
        boolean isLegalDate=DateTimeUtil.isBestParkingArrivalDepartureLegal(arrival, departure);
        
        // The pickers are cleared only after a legal search, so a rejected search keeps the user's
        // choices. After clearing, the next search reads the arrays from initTime until a picker
        // is opened again.
        if (isLegalDate){
            flipFromLegend();
            initBestParkingTask();
            arrivalFragmentTimePicker=null;
            departurefragmentTimePicker=null;
            arrivalFragmentDatePicker=null;
            departurefragmentDatePicker =null;
        }else{
            // Nothing is reset here, so the user can correct one field and search again.
            Toast.makeText(getActivity(), R.string.err_departure_before_arrival, Toast.LENGTH_LONG).show();
        }
        
    }
    
    /**
     * Must run before initTime, which writes text into the buttons bound here.
     */
    private void initLegendLayout(View v){
        btn_date_arrival=(Button) v.findViewById(R.id.btn_date_arrival);
        btn_time_arrival=(Button) v.findViewById(R.id.btn_time_arrival);
        
        btn_date_departure=(Button) v.findViewById(R.id.btn_date_departure);
        btn_time_departure=(Button) v.findViewById(R.id.btn_time_departure);
        
        btnSearchBestParkings=(Button) v.findViewById(R.id.btn_search);
        btnSearchBestParkings.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                searchBestParkings();
            }
            
        });
        
        btn_date_arrival.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The boolean distinguishes arrival (true) from departure (false).
                showDatePickerDialog(v, true);
            }
            
        });
        
        btn_time_arrival.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showTimePickerDialog(v, true);
            }
            
        });
        
        btn_date_departure.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showDatedeparturePickerDialog(v, false);
            }
            
        });
        
        btn_time_departure.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                showTimePickerdepatureDialog(v, false);
            }
            
        });
        
    }
    /* BEST PARKING Legend Interaction Logic END*/
    
    static int[] locationBtnSelectCar = new int[2];
    /**
     * These are static, so all instances share them. They hold screen pixel coordinates written by
     * the layout listeners in getLocationOfButtonsOnScreen.
     */
    static int[] locationBtnSelectCity = new int[2];
    static int[] locationBtnSelectZone = new int[2];
    static int[] locationBtnSelectValidation = new int[2];
    static int[] locationBtnSelectRepark = new int[2];
    static int[] locationImgDummy=new int[2];
    static int initialBUTTONWidth=0;
    static int initiallayout_testWidth=0;
    private TextView textCity, textZone, textCarID, textValidation;
    private ImageView testCenterStartStop;
    private LinearLayout layout_test;
    private RelativeLayout layoutSelectCar, layoutSelectZone;
    private RelativeLayout layoutSelectCity, layoutValidation, layoutRepark;

    //obtain locations of buttons on screens solely for animation purpose

    private void getLocationOfButtonsOnScreen() {
    
      logMsg("***getLocationOfButtonsOnScreen START***");
      
      ViewTreeObserver viewTreeObservertestCenterStartStop=testCenterStartStop.getViewTreeObserver();

      if (viewTreeObservertestCenterStartStop.isAlive()) {

          viewTreeObservertestCenterStartStop.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
              @SuppressLint("NewApi")
              @Override
              public void onGlobalLayout() {
              
                  testCenterStartStop.getLocationOnScreen(locationImgDummy);
                  // removeOnGlobalLayoutListener exists from API 16; older devices only have the
                  // deprecated removeGlobalOnLayoutListener. This is why NewApi is suppressed.
                  // Each listener removes itself, so it records a value once per call.
                  if (android.os.Build.VERSION.SDK_INT < 16) {
                      testCenterStartStop.getViewTreeObserver()
                              .removeGlobalOnLayoutListener(this);
                  } else {
                      testCenterStartStop.getViewTreeObserver().
                          removeOnGlobalLayoutListener(this);
                  }
            }
          });
      }
      ViewTreeObserver viewTreeObserverControlayout_test=layout_test.getViewTreeObserver();
      if (viewTreeObserverControlayout_test.isAlive()) {

          viewTreeObserverControlayout_test.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
              @SuppressLint("NewApi")
              @Override
              public void onGlobalLayout() {
                // Adds 50 pixels to the measured width.
                initiallayout_testWidth=layout_test.getMeasuredWidth()+(int)(50);
                  
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    layout_test.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                } else {
                    layout_test.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
                    }
                }
              });
           }
            
            
        //city
        ViewTreeObserver viewTreeObserverControLayoutlocationBtnSelectCity=layoutSelectCity.getViewTreeObserver();
        if (viewTreeObserverControLayoutlocationBtnSelectCity.isAlive()) {

            viewTreeObserverControLayoutlocationBtnSelectCity.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {

                    layoutSelectCity.getLocationOnScreen(locationBtnSelectCity);
                    logMsg("locationBtnSelectCity: (" + locationBtnSelectCity[0] + " , " + locationBtnSelectCity[1] + ")");
                    if (android.os.Build.VERSION.SDK_INT < 16) {
                        layoutSelectCity.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    } else {
                        layoutSelectCity.getViewTreeObserver().
                            removeOnGlobalLayoutListener(this);

                    }
                }
            });
           }
        
         //validation
         ViewTreeObserver viewTreeObserverControllayoutValidation=layoutValidation.getViewTreeObserver();
         if (viewTreeObserverControllayoutValidation.isAlive()) {

             viewTreeObserverControllayoutValidation.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
                 @SuppressLint("NewApi")
                 @Override
                 public void onGlobalLayout() {
                     layoutValidation.getLocationOnScreen(locationBtnSelectValidation);

                     if (android.os.Build.VERSION.SDK_INT < 16) {
                         layoutValidation.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                     } else {
                         layoutValidation.getViewTreeObserver().
                                removeOnGlobalLayoutListener(this);
                      }
                }
            });
         }
        
         //repark
         ViewTreeObserver viewTreeObserverControllayoutRepark=layoutRepark.getViewTreeObserver();
         if (viewTreeObserverControllayoutRepark.isAlive()) {
             viewTreeObserverControllayoutRepark.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressLint("NewApi")   
                @Override
                public void onGlobalLayout() {

                   layoutRepark.getLocationOnScreen(locationBtnSelectRepark);

                   if (android.os.Build.VERSION.SDK_INT < 16) {
                   layoutRepark.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                    } else {
                       layoutRepark.getViewTreeObserver().
                            removeOnGlobalLayoutListener(this);
                    }
                }
              });
            }
            
        //car
        ViewTreeObserver ViewTreeObserverControlLayoutButton_select_car = layoutSelectCar.getViewTreeObserver();

        if (ViewTreeObserverControlLayoutButton_select_car.isAlive()) {

            ViewTreeObserverControlLayoutButton_select_car.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    layoutSelectCar.getLocationOnScreen(locationBtnSelectCar);
          
                    // Only the first measured width is kept, and the field is static, so it
                    // outlives this fragment instance. A later measurement could capture a button
                    // already widened by expandButtons, which would skew every later expand and
                    // collapse.
                    if(initialBUTTONWidth==0){
                      initialBUTTONWidth=layoutSelectCar.getMeasuredWidth();
                    }
                    logMsg("locationBtnSelectCar: (" + locationBtnSelectCar[0] + " , " + locationBtnSelectCar[1] + ")");

                    if (android.os.Build.VERSION.SDK_INT < 16) {
          
                        layoutSelectCar.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                        } else {
                            layoutSelectCar.getViewTreeObserver().
                                    removeOnGlobalLayoutListener(this);
                                }
                        }
                    });
                }

            //zone
            ViewTreeObserver ViewTreeObserverControlLayoutButton_select_zone = layoutSelectZone.getViewTreeObserver();

            if (ViewTreeObserverControlLayoutButton_select_zone.isAlive()) {

                ViewTreeObserverControlLayoutButton_select_zone.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        layoutSelectZone.getLocationOnScreen(locationBtnSelectZone);
                        logMsg("locationBtnSelectZone: (" + locationBtnSelectZone[0] + " , " + locationBtnSelectZone[1] + ")");
          
                        if (android.os.Build.VERSION.SDK_INT < 16) {
                            layoutSelectZone.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        } else {
                            layoutSelectZone.getViewTreeObserver().
                                removeOnGlobalLayoutListener(this);
                        }
                    }
                });
           }
        }

    //Related to Animation
    
    private synchronized Animation expandButtons(final View view, final int targetWidth, final boolean isExpanded, final ImageView imageView, final TextView textView, final boolean collapse) {
      Animation a;
      a = new Animation() {
          @SuppressWarnings("ResourceType")
          @Override
          protected void applyTransformation(float interpolatedTime, Transformation t) {

          if(!isExpanded){
            // Width is interpolated between the shared initialBUTTONWidth and targetWidth.
            // Expanding with 100 and 300 at time 0.5 gives 100 + 200 * 0.5 = 200; collapsing at
            // 0.5 gives 300 - 100 = 200. Until the car layout listener has fired,
            // initialBUTTONWidth is 0, so the view grows from or shrinks to zero width.
            view.getLayoutParams().width =initialBUTTONWidth+(int)((targetWidth -initialBUTTONWidth)*interpolatedTime);
          }else{
            view.getLayoutParams().width=targetWidth-(int)((targetWidth -initialBUTTONWidth)*interpolatedTime);
          }
          // The layout params are changed in place, so a new layout must be requested on every
          // frame.
          view.requestLayout();
        }
          @Override
          public void initialize(int width, int height, int parentWidth,
              int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
          }
        @Override
          public boolean willChangeBounds() {
              // Returns true because each frame changes the view's layout width, not only how it
              // is drawn.
              return true;
          }
      };

      final RelativeLayout.LayoutParams lImgparamsExpand = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lImgparamsExpand.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lImgparamsExpand.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      // Margins here are raw pixels, not density-independent units.
      lImgparamsExpand.setMargins(0, 7, 20, 0);

      final RelativeLayout.LayoutParams lImgparamsCollapse = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      lImgparamsCollapse.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lImgparamsCollapse.setMargins(0, 7, 0, 0);
      lImgparamsCollapse.addRule(RelativeLayout.CENTER_HORIZONTAL);

      a.setAnimationListener(new Animation.AnimationListener() {

          @Override
          public void onAnimationStart(Animation animation) {
            // Hints are set when expanding starts, so they are in place while the view widens.
            if(!isExpanded)
            {
              imageView.setLayoutParams(lImgparamsExpand);

              switch (textView.getId()){
                  case R.id.textCarID:
                      textView.setHint(R.string.parking_control_car_hint);
                      break;

                  case R.id.textValidation:
                      textView.setHint(R.string.parking_control_validation_code_hint);
                      break;

                  case R.id.reparkText:
                      textView.setHint(R.string.pretime_stop_button_hint);
                      break;

                  case R.id.textCity:
                    // While parking, the city hint is left unchanged.
                    if(!isParking){
                      textView.setHint(R.string.parking_control_city_hint);  
                    }
                    break;

                  case R.id.textZone:
                      // The zone hint is chosen only while no hint is set, so the zone list
                      // present at the first expand decides it. A null or empty zone list falls
                      // back to the zone hint.
                      if(!isParking && textView.getHint() == null){
                        ArrayList<Zone> zones = pangoData.getCurrentZones();
                        if(zones != null && zones.size()>0 && zones.get(0).parkingType.equals("BY_SPACE")) {
                              textView.setHint(R.string.parking_control_space_hint);
                        }
                        else{
                              textView.setHint(R.string.parking_control_zone_hint);
                        }
                      }
                      break;
                  default:
                      break;
              }
            }
          }
        @Override
        public void onAnimationRepeat(Animation animation) {

          }
        @Override
          public void onAnimationEnd(Animation animation) {
            // Only a collapse that asks for it re-centres the image and slides the view away; a
            // plain shrink leaves the view in place.
            if (isExpanded && collapse) {
                
                imageView.setLayoutParams(lImgparamsCollapse);
                
                String ViewID = "";

                int x=0;
                int y=0;

                switch (view.getId()){
                    case R.id.layout_select_car:
                        ViewID = "select_car";
                        x = locationBtnSelectCar[0];
                        y = locationBtnSelectCar[1];
                        break;
                    case R.id.layout_validation:
                        ViewID = "select_validation";
                        x = locationBtnSelectValidation[0];
                        y = locationBtnSelectValidation[1];
                        break;
                    case R.id.layout_select_city:
                        ViewID = "select_city";
                        x = locationBtnSelectCity[0];
                        y = locationBtnSelectCity[1];
                        break;
                    case R.id.layout_select_zone:
                        ViewID = "select_zone";
                        x = locationBtnSelectZone[0];
                        y = locationBtnSelectZone[1];
                        break;
                    default:
                        break;
                  }
                
                AnimatorListenerAdapter listener=new AnimatorListenerAdapter(){

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The slide takes the same 300 ms as the width animation. Clearing the
                        // animation drops the fillAfter state before the view is disabled.
                        view.clearAnimation();
                        disableView(view);
                    }
                };
              
                logMsg("Collapse end: view" + ViewID + " x,y to (" + x + ","+ y + ")");
                
                // The slide moves the view so its screen position recorded at layout lands on the
                // dummy image's position; translation is the target minus the origin. For example,
                // a dummy at (500, 900) and a car button at (40, 900) give translationX 460 and
                // translationY 0. For any other id, x and y stay 0, so the translation equals the
                // dummy's absolute screen coordinates.
                ViewPropertyAnimator.animate(view).translationX(locationImgDummy[0] - x).translationY(locationImgDummy[1] - y).setDuration(300).setListener(listener);

            }
          }
        });
      // Keeps the last frame's width after the animation ends.
      a.setFillAfter(true);
      a.setDuration(300);
      return a;
  }
  //END Expand BUTTONS
}

/*
 * Charging states, each with a display name and a numeric code that the constructor normalises.
 */
package com.welralin.sensorialibrary;

public enum SAChargingState {
    NOT_CHARGING("Not Charging",0),
    CHARGING("Charging",1),
    CHARGING_COMPLETED("Charging Completed",2),
    ERROR("Error",-1);

    private String chargingStateName;
    private int chargingState;

    SAChargingState(String chargingStateName, int chargingState){
        this.chargingStateName = chargingStateName;

        // Maps 0 and 1 to themselves, 2 and 3 to 2, and any other value to -1. For example, ERROR
        // passes -1, reaches default and keeps -1.
        switch (chargingState){
            case 0:
                this.chargingState = 0;
                break;
            case 1:
                this.chargingState = 1;
                break;
            case 2:
            case 3:
                this.chargingState = 2;
                break;
            default:
                this.chargingState = -1;
        }
    }

    public String getChargingStateName(){
        return this.chargingStateName;
    }

    public int getChargingState(){
        return this.chargingState;
    }
}

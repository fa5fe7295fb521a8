/*
 * Holds one list row: its type, location, title and section header text, which is empty unless the
 * row starts its section.
 */
package com.syvavik.yak;

import android.location.Location;

public class PeekObject {

    int type  ;
    Location location ;
    String title ;
    String typeTitle  ;

    PeekObject(int _type , Location _location , String _title , String _typeTitle)
{
    this.type = _type ;
    this.location = _location ;
    this.title = _title ;
    this.typeTitle = _typeTitle ;
}
}

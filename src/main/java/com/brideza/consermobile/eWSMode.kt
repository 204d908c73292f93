package com.brideza.consermobile

/*
** Types of WSMode (eWSMode=0 : view only / eWSMode=1 : WS editable / eWSMode=2 : WS Share )
*/
enum class eWSMode (val value: Int){
    view    (0),
    edit    (1),
    share   (2);

    companion object{
        /**
         * Unknown codes fall back to view, the view-only mode, instead of throwing.
         */
        fun fromInt(value: Int) : eWSMode{
            when(value){
                0 ->  return view
                1 ->  return edit
                2 ->  return share
            }
            return view
        }
    }

}

/*
 * Adds a restart-level entry to the in-game menu built by the superclass and handles selecting it
 * by restarting the level on the canvas and showing the canvas again, while every other command
 * goes to the superclass handler.
 */
import com.jalderia.dm2.nokia.DiamondMine2Canvas;
import com.jalderia.nokia.BSMenu;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class DiamondMine2 extends BSMenu implements CommandListener{
    
    /**
     * Field initializers run after the super constructor returns, so this reads the label from the
     * canvas state set up there.
     */
    private String restartLevel = canvas.langT[4];
    
    public DiamondMine2(){      
        super( new DiamondMine2Canvas(),true,true,new int[]{0,0});
        
        insertInGameString(restartLevel,1);
        // Registering this object means menu selections reach the override below.
        canvasMenu.setCommandListener(this);
    }
    
    public void commandAction(Command command,Displayable displayable){
        
        if(displayable==canvasMenu){
            
            if(command==List.SELECT_COMMAND){
                
                // The chosen entry is recognised by comparing its text with the inserted label.
                if(canvasMenu.getString(canvasMenu.getSelectedIndex()).equals(restartLevel)){
                    
                    ((DiamondMine2Canvas) canvas).restartLevel();
                    display.setCurrent(canvas);
                }else{
                    super.commandAction(command,displayable);
                } 
            } else{
                super.commandAction(command,displayable);
            }      
        }else{
            super.commandAction(command,displayable);
        }
    }
}

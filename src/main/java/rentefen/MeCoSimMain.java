/*
 * Starts the application by passing the command-line arguments straight to the GUI's main.
 */
package rentefen;

public class MeCoSimMain {
    public static void main(String[] args){
        MeCoSimDaikonGUI.main(args);
    }
}

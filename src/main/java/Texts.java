/*
 * Holds the game's display strings in static tables, most indexed as [item][langIndex] with
 * English at 0 and Russian at 1, together with a word wrapper. wrapText splits text into lines no
 * wider than the canvas width minus 10 px, as measured by the shared text renderer. Explicit
 * newlines always end a line, and a blank line in the input becomes an empty entry. Every returned
 * line is trimmed.
 */
import java.util.Vector;

public final class Texts {
    /**
     * Rows follow the main-menu order; row 2 is finished with an on/off suffix by updateSoundItem.
     */
    public static String[][] menuItems = new String[][] { { "NEW GAME", "НОВАЯ ИГРА" }, { "CONTINUE", "ПРОДОЛЖИТЬ" }, { "SOUND", "ЗВУК" }, { "LANGUAGE: ENGLISH", "ЯЗЫК: РУССКИЙ" }, { "HELP", "ПОМОЩЬ" }, { "QUIT GAME", "ВЫХОД ИЗ ИГРЫ" } };
    /**
     * Indexed first by soundIndex, where 0 is off and 1 is on, then by language.
     */
    public static String[][] onOffTexts = new String[][] { { "OFF", "ВЫКЛЮЧЕН" }, { "ON", "ВКЛЮЧЕН" } }; 
    public static String[] pauseText = new String[] { "PAUSE", "ПАУЗА" };
    public static String[] quitText = new String[] { "QUIT", "ВЫХОД" };
    public static String[] continueText = new String[] { "CONTINUE", "ПРОДОЛЖИТЬ" };
    public static String[] beginText = new String[] { "BEGIN", "НАЧАТЬ" };
    public static String[] levelText = new String[] { "LEVEL", "УРОВЕНЬ" };
    public static String[] doneText = new String[] { "DONE", "ПРОЙДЕН" };
    public static String[] gameOverText = new String[] { "GAME OVER", "КОНЕЦ ИГРЫ" };
    public static String[] youText = new String[] { "YOU", "ВЫ" };
    public static String[] loseText = new String[] { "LOSE", "ПРОИГРАЛИ" };
    public static String[] okText = new String[] { "OK", "OK" };
    public static String[] scoreText = new String[] { "SCORE", "РЕЗУЛЬТАТ" };
    static {
        // Built but never stored
        String[] orderGameText = new String[] { "ORDER GAME", "ЗАГРУЗИТЬ ИГРУ" };
    }
    public static String[] modeText = new String[] { "MODE", "РЕЖИМ" };
    public static String[] constantText = new String[] { "CONSTANT", "CONSTANT" };
    public static String[] classicText = new String[] { "CLASSIC", "КЛАССИЧЕСКИЙ" };
    public static String[] pythoText = new String[] { "PYTHO", "ТЕТРОПИТОН" };
    public static String[] theRungText = new String[] { "THE RUNG", "ТЕТРОКОЛЬЦО" };
    static {
        // Built but never stored
        String[] demoVersionText = new String[] { "DEMO VERSION", "ДЕМО-ВЕРСИЯ" };
    }
    /**
     * Unlike the other tables, this one is indexed first by language, then by game.
     */
    public static String[][] availableMessages = new String[][] { { "PYTHO GAME NOW AVAILABLE!", "THE RUNG GAME NOW AVAILABLE!" }, { "ТЕПЕРЬ ВАМ ДОСТУПЕН ТЕТРОПИТОН!", "ТЕПЕРЬ ВАМ ДОСТУПНО ТЕТРОКОЛЬЦО!" } };
    /**
     * The embedded newlines are honoured by wrapText; each blank line between paragraphs becomes
     * an empty line.
     */
    public static String[] helpText = new String[] { "DROP FIGURES INTO THE BUCKET AND DO NOT LEAVE EMPTY CELLS. FULLFILLED LINES ARE ELIMINATING.\n\nYOU MUST COMPLETE A TASK FOR EACH LEVEL: ELIMINATE ONE, TWO, THREE OR FOUR LINES AT ONCE DROP DEFINED TIMES.\n\nCONTROLS:\n\nUSE JOYSTICK OR FOLLOWING KEYS:\n4 - MOVE LEFT\n6 - MOVE RIGHT\n2 OR 5 - ROTATE\n8 - DROP DOWN\n* OR # - MENU", "СКЛАДЫВАЙТЕ ФИГУРЫ В СТАКАН, НЕ ОСТАВЛЯЯ ПУСТЫХ КЛЕТОК. ЗАПОЛНЕННЫЕ ЛИНИИ УНИЧТОЖАЮТСЯ.\n\nВ КАЖДОМ УРОВНЕ НЕОБХОДИМО ВЫПОЛНИТЬ ЗАДАНИЕ: УКАЗАННОЕ КОЛИЧЕСТВО РАЗ УНИЧТОЖИТЬ ОДНУ, ДВЕ, ТРИ ИЛИ ЧЕТЫРЕ ЛИНИИ ЗА ОДИН СБРОС.\n\nУПРАВЛЕНИЕ:\n\nИСПОЛЬЗУЙТЕ ДЖОЙСТИК ИЛИ СЛЕДУЮЩИЕ КЛАВИШИ:\n4 - ПЕРЕМЕЩЕНИЕ ВЛЕВО\n6 - ПЕРЕМЕЩЕНИЕ ВПРАВО\n2 ИЛИ 5 - ПОВОРОТ ФИГУРЫ\n8 - СБРОСИТЬ ФИГУРУ\n* ИЛИ # - МЕНЮ" } ;
    public static String[] winText = new String[] { "CONGRATULATIONS!\nYOU HAVE WIN THE GAME!\n\n", "ПОЗДРАВЛЯЕМ!\nВЫ ПОБЕДИЛИ!\n\n" };

    // Splits text into lines that fit the screen width; "==" checks on "" are identity checks
    public static String[] wrapText(String text) {
        Vector vectorList = new Vector();
        String line = "";
        String word = "";
        int index = 0;
        // text must have at least one character, because charAt(0) is read before any length
        // check.
        do {
            // A newline first places any pending word, then always ends the current line. A second
            // newline in a row therefore emits an empty line.
            if ( text.charAt(index) == '\n' ) {
                if ( word != "" ) {
                    if ( CT.ct.main.textRenderer.measure(line == "" ? word : line + " " + word) > CT.ct.main.canvasWidth - 10 ) {
                        vectorList.addElement(line);
                        line = word;
                    } else {
                        line = line + (line == "" ? "" : " ") + word;
                    }
                    word = "";
                }
                vectorList.addElement(line);
                line = word;
                word = "";
            } else {
                // Spaces before a word are skipped, so runs of spaces never produce empty words.
                if ( word == "" ) {
                    if ( text.charAt(index) != ' ' ) {
                        word += text.charAt(index);
                    }
                } else {
                    if ( text.charAt(index) == ' ' ) {
                        // A space ends the word. If the line plus a space plus the word would be
                        // wider than the canvas width minus 10, the line is emitted and the word
                        // starts the next one. With a 176 px canvas the limit is 166 px.
                        if ( CT.ct.main.textRenderer.measure(line == "" ? word : line + " " + word) > CT.ct.main.canvasWidth - 10 ) {
                            vectorList.addElement(line);
                            line = word;
                        } else {
                            line = line + (line == "" ? "" : " ") + word;
                        }
                        word = "";
                    } else {
                        word += text.charAt(index);
                    }
                }
            }
            index++;
        } while ( index < text.length() );
        // Places the last word, which has no space or newline after it.
        if ( word != "" ) {
            if ( CT.ct.main.textRenderer.measure(line == "" ? word : line + " " + word) > CT.ct.main.canvasWidth - 10 ) {
                vectorList.addElement(line);
                line = word;
            } else {
                line = line + (line == "" ? "" : " ") + word;
            }
        }
        if ( line != "" ) {
            vectorList.addElement(line);
        }
        String[] stringArray = new String[vectorList.size()];
        for ( int i = 0; i < stringArray.length; i++ ) {
            // Trimming removes any space left at either end of a line.
            stringArray[i] = ((String) vectorList.elementAt(i)).trim();
        }
        // The vector is emptied before System.gc, so only the returned array still holds the
        // strings.
        vectorList.removeAllElements();
        System.gc();
        return stringArray;
    }
}

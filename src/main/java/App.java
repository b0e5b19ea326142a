/*
 * Runs a MIDlet game's lifecycle. The first startApp launches one worker thread, which runs ten
 * setup steps behind a splash screen with a progress bar and shows any queued text screen between
 * steps. It then switches to the menu and redraws the current scene forever. The shared FlagWaiter
 * gates that thread: every loop waits on it before touching the display, so pauseApp halts
 * progress and startApp resumes it. Menu and screen callbacks come back through runMenuAction and
 * runAction. These switch scenes, insert high scores into the License store, and step through
 * per-stage help texts and ad texts before starting or continuing a game.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet implements Runnable {

    /**
     * Set by the first constructor only; any later construction returns at once, so the static
     * state is initialized exactly once.
     */
    private static App        instance;

    protected static boolean firstStart;
    /**
     * Signaled while the MIDlet is active; each loop in run and showError blocks on
     * awaitSignal(0), so pausing freezes the worker without ending it.
     */
    protected static FlagWaiter running;
    protected static volatile GameScreen display;
    protected String          errorMessage = null;

    /**
     * Set by setActive: true once a game has started from stage 0, false when it ends; setState
     * checks for a new high score only while it is true.
     */
    protected boolean         paused;
    protected volatile Splash splash;
    protected Shop            menu;
    protected TextUtil        textScreen;
    protected ListScreen      recordTable;
    protected GameScreen2     game;
    protected Settings        nameEntry;

    protected License          license        = null;
    /**
     * Dispatched by processState: 0 starts the game flow, 1 shows the menu, 2 ends the game and
     * then shows the menu, 3 exits.
     */
    protected byte             state;
    protected static Resources ifaceRes       = null;
    protected static Resources advRes         = null;
    protected static Image     image          = null;
    /**
     * Position in GameData.helpTexts[game.stage] that advanceItem consumes; reset to 0 for a new
     * game and by setActive.
     */
    protected short            index;

    protected static final String[] resourceNames = new String[] {
       "s_btn.ott",   "open.ott", "exit.ott", "ok.ott", "oops.ott",
       "start.ott", "bravo.ott",   "hi.ott"      };

    /**
     * One flag per help text per stage, cleared when shown, so entries whose parameter [7] is
     * nonzero appear only once per run.
     */
    protected static boolean[][]   enabledItems;
    /**
     * One flag per ad text, cleared by showPrevItem, so entries marked one-time
     * (positionTable[i][7] == 1) are skipped afterwards.
     */
    protected static boolean[]     enabledFlags;

    /**
     * Stays 500 when MIDlet-Data-Size is absent or not a number, because the parse exception is
     * swallowed; step 0's low-storage message quotes it.
     */
    public static int         dataSize = 500;

    public App() {
        if (instance != null) return;
        try {
            dataSize = Integer.parseInt(getAppProperty("MIDlet-Data-Size"));
        } catch (Exception e) {}
        instance = this;
        running = new FlagWaiter();
        firstStart = true;
        ifaceRes = new Resources("iface.res");
        display = new GameScreen();
        splash = new Splash(10);
        // Shaped to match helpTexts row by row and filled with true, so every help entry is
        // eligible at first.
        enabledItems = new boolean[GameData.helpTexts.length][];
        for (int i = 0; i < GameData.helpTexts.length; i++) {
            enabledItems[i] = new boolean[GameData.helpTexts[i].length];
            for (int j = 0; j < enabledItems[i].length; j++)
              enabledItems[i][j] = true;
        }
        enabledFlags = new boolean[GameData.adTexts.length];
        for (int i = 0; i < enabledFlags.length; i++)
          enabledFlags[i] = true;
    }

    /**
     * The synchronized check of firstStart creates the worker thread only once; later resumes only
     * re-signal the flag.
     */
    public synchronized void startApp() {
        running.setSignaled(true);
        if (firstStart) {
            new Thread(this).start();
            firstStart = false;
        }
    }

    public void pauseApp() { running.setSignaled(false); }

    /**
     * Saves the License first, then closes up to eight sound players, ignoring close failures so
     * every slot is tried and notifyDestroyed is still reached.
     */
    public void destroyApp(boolean unconditional) {
        if (license != null) license.save();
        for (int i = 0; GameScreen.players != null && i < 8; i++)
          if (GameScreen.players[i] != null)
            try { GameScreen.players[i].close(); } catch (Exception e) {}
        notifyDestroyed();
    }

    public static App getInstance() { return instance; }

    /**
     * Clears the run flag first, so the error screen is drawn only after the next startApp; it
     * then loops forever on the calling thread, which is why run returns right after calling it.
     */
    protected void showError (String error) {
        running.setSignaled(false);
        if (textScreen == null) textScreen = new TextUtil();
        for (int i = 0; (i < 100) && (textScreen == null); i++);
        if (textScreen == null) destroyApp(true);
        textScreen.setText("\n" + "ОШИБКА!" + "\n\n" + error + "\n",
          (byte)1, (byte)0, 66, 17, -1, 0, 0, 0, true);
        display.setScene(textScreen);
        while (true) {
            running.awaitSignal(0);
            display.updateScene();
        }
    }

    /**
     * Returning false makes run retry the same step; true means done, or for step 0 that
     * errorMessage was set, which run checks after the attempts. Order matters: step 2 writes to
     * the textScreen made in step 1, and step 4 reads license.musicOn loaded in step 2.
     */
    protected boolean initStep(int step) {
        switch (step) {
            case 0:
                if (!License.hasFreeSpace()) {
                    errorMessage = "Требуется " + dataSize + " байт" + "\n"
                      + "свободного места под" + "\n" + "сохранение настроек."
                      + "\n\n" + "Удали что-либо" + "\n" + "из игр и приложений"
                      + "\n" + "и попробуй еще раз.";
                    return true;
                }
              break;
            case 1:
                if (textScreen == null) if ((textScreen = new TextUtil()) == null)
                  return false;
              break;
            case 2:
                if (license == null) {
                    if ((license = new License()) == null) return false;
                    // Status 0 is treated as not yet accepted: the agreement text is queued, and
                    // run keeps it on screen until it is cleared; runAction 2 then sets status 1
                    // and saves.
                    if (license.status == 0)
                      textScreen.setText("\n\n"
  + "ЛИЦЕНЗИОННОЕ" + "\n" + "СОГЛАШЕНИЕ" + "\n\n" + "нажмите клавишу" + "\n"
  + "<стрелка вниз>" + "\n\n" + "Внимательно про-" + "\n" + "читите этот текст" + "\n"
  + "до конца и выбери-" + "\n" + "те \"ДА\", если вы" + "\n" + "принимаете данное"
  + "\n" + "Соглашение, или" + "\n" + "\"НЕТ\", если вы с" + "\n"
  + "ним не согласны." + "\n\n" + "Устанавливая эту" + "\n" + "программу на теле-"
  + "\n" + "фон или иное уст-" + "\n" + "ройство, вы берете" + "\n"
  + "на себя всю ответ-" + "\n" + "ственность за лю-" + "\n" + "бые последствия"
  + "\n" + "эксплуатации" + "\n" + "данной программы," + "\n" + "включая потерю"
  + "\n" + "данных, порчу ап-" + "\n" + "паратного обеспе-" + "\n" + "чения, нарушение"
  + "\n" + "функционирования" + "\n" + "других программ" + "\n" + "и т.п." + "\n\n"
  + "Также вы принима-" + "\n" + "ете на себя всю" + "\n" + "финансовую и" + "\n"
  + "иную ответствен-" + "\n" + "ность за GPRS и" + "\n" + "другие соединения,"
  + "\n" + "производимые в" + "\n" + "процессе эксплуа-" + "\n"
  + "тации программы." + "\n\n" + "Компания" + "\n" + "ExampleSoft (да-" + "\n"
  + "лее - \"Компания\")" + "\n" + "не несет ответст-" + "\n" + "венности за любые"
  + "\n" + "последствия функ-" + "\n" + "ционирования этой" + "\n"
  + "программы." + "\n\n" + "Компания не гаран-" + "\n" + "тирует отсутствие" + "\n"
  + "ошибок в данной" + "\n" + "программе." + "\n\n" + "Устанавливая эту" + "\n"
  + "программу, вы при-" + "\n" + "нимаете условия" + "\n" + "данного Соглаше-"
  + "\n" + "ния и не можете" + "\n" + "предъявить Компа-" + "\n" + "нии никаких пре-"
  + "\n" + "тензий по компен-" + "\n" + "сации материаль-" + "\n" + "ного, морального"
  + "\n" + "или иного ущерба," + "\n" + "прямо или косвенно" + "\n" + "нанесенного эксп-"
  + "\n" + "луатацией данной" + "\n" + "программы." + "\n\n" + "С полным текстом" + "\n"
  + "этого Соглашения" + "\n" + "вы можете ознако-" + "\n" + "миться на сайте" + "\n"
  + "wap.examplesoft.example" + "\n\n" + "Выберите \"ДА\"," + "\n" + "если вы принимае-"
  + "\n" + "те данное Соглаше-" + "\n" + "ние, или \"НЕТ\"," + "\n" + "если вы с ним" + "\n"
  + "не согласны." + "\n", (byte)2, (byte)3, 66, 17, -1, 0, 0, 0, true);
                }
              break;
            case 3: if (image == null) if ((image =
              splash.resources.getImage(2, 0)) == null)
                return false;
              break;
            case 4:
                if (menu == null) {
                    if ((menu = new Shop()) == null) return false;
                    menu.reset();
                    menu.setSoundEnabled(license.musicOn);
                }
              break;
            // A null players array is treated as sounds not loaded yet, so this step loads them
            // once.
            case 5: if (display.players == null) display.loadSounds();
              break;
            case 6: if (recordTable == null) if ((recordTable = new ListScreen()) == null)
              return false;
              break;
            case 7:
                if (nameEntry == null)
                  if ((nameEntry = new Settings()) == null) return false;
              break;
            case 8: if (game == null) if ((game = new GameScreen2()) == null)
              return false;
              break;
            // Unlike the other steps, this one creates the resource object each time it runs,
            // without a null check.
            case 9: advRes = new Resources("adv.res");
              break;
        }
        return true;
    }

    public void run() {
        running.awaitSignal(0);
        while (display == null);
        while (splash == null);
        display.setScene(splash);
        Thread.yield();
        int i, j;
        // Progress is reported after each step, so the splash gets 0 through 9 and then 10 once
        // setup is done.
        for (i = 0; i < 10; i++) {
            // each init step gets up to ten attempts
            for (j = 0; j < 10; j++) {
                running.awaitSignal(0);
                if (initStep(i)) break;
            }
            if (errorMessage != null) {
                running.awaitSignal(0);
                showError(errorMessage);
                return;
            }
            // A step can leave text on textScreen (the license agreement); it stays the scene and
            // is redrawn until input clears it.
            if ((textScreen != null) && textScreen.hasText()) {
                running.awaitSignal(0);
                display.setScene(textScreen);
                Thread.yield();
                while (textScreen.hasText()) {
                    running.awaitSignal(0);
                    display.updateScene();
                }
                System.gc();
            }
            running.awaitSignal(0);
            splash.setProgress((byte)i);
            // j reaches 10 only when all ten attempts returned false; that step is then given up
            // after one redraw instead of stopping setup. Example: step 3 failing ten times leaves
            // image null and moves on to step 4.
            if (j > 9) {
                running.awaitSignal(0);
                display.updateScene();
            }
        }
        splash.setProgress((byte)10);
        display.playTrack(1);
        display.setScene(menu);
        Thread.yield();
        // The splash reference is dropped once the menu is showing, so its memory can be reclaimed
        // by the gc call.
        splash = null;
        System.gc();
        while (true) {
            running.awaitSignal(0);
            display.updateScene();
        }
    }

    /**
     * Menu action codes: 0 starts a game, 1 shows help, 2 shows records, 4 shows credits, 5 exits,
     * 6 shows an ad or, if none is left, resumes the game, 7 toggles music.
     */
    protected void runMenuAction(short action) {
        switch (action) {
            case 0: setState((byte)0);
              break;
            case 1:
                state = 1;
                textScreen.setText(
"\n" + "Цель игры - продать" + "\n" + "как можно больше" + "\n" + "кружек огненной во-"
  + "\n" + "ды, помогая посети-" + "\n" + "телям бара находить" + "\n"
  + "себе компанию для" + "\n" + "того, чтобы пропус-" + "\n" + "тить \"по маленькой\"."
  + "\n\n" + "Каждым ходом ты ме-" + "\n" + "няешь местами двух" + "\n"
  + "посетителей так," + "\n" + "чтобы по вертикали" + "\n" + "или горизонтали"
  + "\n" + "выстроилась группа" + "\n" + "из трех представи-" + "\n" + "телей одной расы."
  + "\n\n" + "Эта группа и примк-" + "\n" + "нувшие к ней сопле-" + "\n" + "менники берут по"
  + "\n" + "кружке огненной воды" + "\n" + "и покидают бар," + "\n" + "давая место новым"
  + "\n" + "клиентам." + "\n\n" + "Игра заканчивается," + "\n" + "если очередным хо-"
  + "\n" + "дом нельзя создать" + "\n" + "новую компанию" + "\n" + "собутыльников." + "\n\n"
  + "Перемещение курсора:" + "\n"
  + "\n" + "<2>/<8>: вверх/вниз" + "\n" + "<4>/<6>: влево/вправо" + "\n"
  + "\n" + "<1>/<3>:" + "\n" + "повернуть курсор" + "\n"
  + "\n" + "<левая клавиша"  + "\n" + "выбора>/<5>/<*>:" + "\n" + "поменять местами" + "\n"
  + "посетителей" + "\n\n" + "Приостановка игры" + "\n" + "и выход в меню -"
  + "\n" + "<правая клавиша" + "\n" + "выбора>/<#>." + "\n\n" + "<0> - вкл/выкл звук"
  + "\n\n" + "Подробнее об игре:" + "\n" + "на сайте" + "\n" + "www.examplesoft.example" + "\n",
                  (byte)1, (byte)0, 66, 17, -1, 0, 0, 0, true);
                display.setScene(textScreen);
              break;
            case 2: state = 1; display.setScene(recordTable); break;
            case 4:
                state = 1;
                textScreen.setText(
"\n" + "\"КосмоБар\"" + "\n" + "Версия1.1.25" + "\n\n"
  + "Об авторах:" + "\n\n" + "графика:" + "\n" + "Мария Соколова" + "\n"
  + "Олег Морозов" + "\n" + "Павел Орлов" + "\n" + "Анна Волкова" + "\n\n"
  + "программирование:" + "\n" + "Анна Волкова" + "\n" + "Игорь Зайцев" + "\n\n"
  + "музыка и звуковые" + "\n" + "эффекты:" + "\n" + "Сергей Лебедев" + "\n"
  + "www.composer.example" + "\n\n" + "тестирование:" + "\n" + "Ольга Смирнова" + "\n"
  + "Ирина Кузнецова" + "\n" + "Денис Кузнецов" + "\n\n" + "гейм-дизайн:" + "\n"
  + "Анна Волкова" + "\n\n" + "продюсеры:" + "\n" + "Татьяна Попова" + "\n"
  + "Анна Волкова" + "\n\n" + "ExampleSoft" + "\n" + "(c)" + "\n" + "2005" + "\n",
                  (byte)1, (byte)0, 66, 17, -1, 0, 0, 0, true);
                display.setScene(textScreen);
              break;
            case 5: setState((byte)3);
              break;
            case 6: if(showPrevItem(true)) runAction((byte)8);
              break;
            case 7:
                // The new setting is the inverse of what display reports now; it goes to menu and
                // license.musicOn, which step 4 reads on a later start once the license is saved.
                menu.setSoundEnabled(license.musicOn = !display.isMusicOn());
                if (display.isMusicOn()) display.playTrack(4);
                else display.stopTrack();
              break;
        }
    }

    /**
     * Action codes: 1 continues processState, 2 accepts the agreement, 3 exits, 5 runs the
     * selected menu item, 6 stores a new high score, 7 continues help texts, 8 resumes the game,
     * 10 shows the menu.
     */
    protected void runAction(byte action) {
        switch (action) {
            case 1: processState(); break;
            case 2:
                display.setScene(splash);
                license.status = 1;
                license.save();
                textScreen.clearText();
              break;
            case 3: destroyApp(true);
              break;
            case 5: runMenuAction(menu.items[menu.selected].action);
              break;
            case 6:
                recordTable.blinkPhase = 10;
                recordTable.blinkTimer = 5;
                // Inserts the score at nameEntry.place; the blink fields highlight the new row in
                // the record table.
                recordTable.selected = nameEntry.place;
                // shift lower records down to make room for the new one
                for (int i = license.scores.length - 1; i > nameEntry.place; i--) {
                    license.scores[i] = license.scores[i - 1];
                    license.names[i] = license.names[i - 1];
                    license.sendable[i] = license.sendable[i - 1];
                    license.ids[i] = license.ids[i - 1];
                }
                license.scores[nameEntry.place] = nameEntry.score;
                // license.name also keeps the last entered name, which setState passes as the
                // default for the next record.
                license.name = license.names[nameEntry.place] =
                  nameEntry.playerName;
                license.sendable[nameEntry.place] = true;
                license.ids[nameEntry.place] = license.nextId;
                // Ids wrap so they stay positive: 32765 increments to 32766, which exceeds the
                // limit and becomes 1.
                if (++license.nextId > 32765) license.nextId = 1;
                license.save();
                display.setScene(recordTable);
                display.playTrack(7);
              break;
            case 7:
                // Continues the current stage's help sequence; advanceItem returns true only for
                // skipped entries, so the loop stops at the first screen shown or at the stage's
                // end.
                textScreen.messageMode = true;
                while (advanceItem());
              break;
            case 8: display.setScene(game); game.busy = false;
              break;
            case 10:
              display.setScene(menu);
              break;
        }
    }

    /**
     * Resumes the menu when a game becomes active and resets it otherwise; either way the help
     * index restarts at 0.
     */
    protected void setActive(boolean active) {
        if ((paused = active) == true) menu.resume();
        else menu.reset();
        index = 0;
    }

    /**
     * While a game is active, the first slot scoring below game.score receives the record through
     * name entry, and processState waits until runAction 6 has stored it. Example: scores {900,
     * 500, 100} with game.score 600 give slot 1.
     */
    protected void setState(byte state) {
        this.state = state;
        if (paused) for (int i = 0; i < license.scores.length; i++)
          if (license.scores[i] < game.score) {
            nameEntry.setRecord(game.score, i, license.name);
            display.setScene(nameEntry);
            return;
        }
        processState();
    }

    /**
     * Case 2 falls through to case 1, so ending a game also returns to the menu.
     */
    protected void processState() {
        switch (state) {
            case 0:
                state = 1;
                index = 0;
                game.stage = 0;
                while (advanceItem());
                break;
            case 2: setActive(false);
            case 1: display.setScene(menu); break;
            case 3: destroyApp(true); break;
        }
    }

    /**
     * Returns true only when the current entry was skipped, letting callers loop; false once a
     * screen is shown or the stage's list has ended.
     */
    protected boolean advanceItem() {
        if (index >= GameData.helpTexts[game.stage].length) {
            // At the end of a stage's list, the last stage ends the game with state 2, stage 0
            // starts a new game, and any other stage loads its level. Example: with three stages,
            // stage 2 > 1 ends the game.
            if (game.stage > GameData.helpTexts.length - 2) {
                setState((byte)2);
                return false;
            } else if (game.stage == 0) {
                game.startGame();
                setActive(true);
            } else
              game.loadLevel(game.stage);
            game.busy = false;
            display.setScene(game);
            return false;
        }
        boolean result = false;
        // entries starting with '|' show an ad text instead
        if (GameData.helpTexts[game.stage][index].charAt(0) == '|') {
            result = showPrevItem(false);
        } else {
            // Parameter [7] equal to 0 means always shown; otherwise the entry shows only while
            // its enabled flag is still set.
            if ((GameData.helpTextParams[game.stage][index][7] == 0)
              || enabledItems[game.stage][index]) {
                enabledItems[game.stage][index] = false;
                textScreen.setText(GameData.helpTexts[game.stage][index],
                  (byte)7, (byte)0, 66, 17, -1, 0, 0, 0, true);
                display.setScene(textScreen);
            } else result = true;
        }
        index++;
        return result;
    }

    /**
     * Walks backwards and cyclically from license.selected - 1 over license.count ad entries,
     * skipping one-time entries already shown. It returns true when the walk wraps to
     * license.selected without finding one, otherwise shows it and returns false. Example:
     * selected 0, count 4 starts at 3.
     */
    protected boolean showPrevItem(boolean fromMenu) {
        boolean first = true;
        byte index = (byte) (license.selected - 1);
        if (index < 0) index = (byte) (license.count - 1);
        // step backwards, skipping one-time entries already shown; true if none is left
        while ((GameData.positionTable[index][7] == 1) && !enabledFlags[index]) {
            // The first pass skips the wrap check, and the walk stops as soon as the index comes
            // back around to license.selected.
            if (first) first = false; else {
                if (index == license.selected) return true;
            }
            if ((--index) < 0) index = (byte) (license.count - 1);
        }
        enabledFlags[index] = false;
        // Stores the shown index in license.selected, so the next call continues from there; the
        // positionTable columns supply the layout arguments, and the second argument is 8 from the
        // menu, 7 otherwise.
        textScreen.setText(GameData.adTexts[license.selected = index],
          fromMenu ? (byte)8 : (byte)7, (byte)0,
          GameData.positionTable[index][1], GameData.positionTable[index][0],
          GameData.positionTable[index][2], GameData.positionTable[index][3],
          GameData.positionTable[index][4], GameData.positionTable[index][5],
          GameData.positionTable[index][6] == 1);
        display.setScene(textScreen);
        return false;
    }
}

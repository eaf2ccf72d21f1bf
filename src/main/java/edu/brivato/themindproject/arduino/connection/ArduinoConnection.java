package edu.brivato.themindproject.arduino.connection;

import edu.brivato.themindproject.arduino.controller.ArduinoController;
import edu.brivato.themindproject.arduino.scripting.DigitalInputAlerter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ArduinoConnection {
    private static final String SERVO_SET = "SERVO SET";
    
    private static final String CFG_DIGITAL_INPUT_PATH = "config/arduinointerface/digitalInputs.properties";
    private static final String CFG_DIGITAL_OUTPUT_PATH = "config/arduinointerface/digitalOutputs.properties";
    private static final String CFG_ANALOG_INPUT_PATH = "config/arduinointerface/analogInputs.properties";
    private static final String CFG_ANALOG_OUTPUT_PATH = "config/arduinointerface/analogOutputs.properties";
    private static final String CFG_SERVO_PATH = "config/arduinointerface/servos.properties";
    private static final String CFG_MOTOR_CONTROLLER_PATH = "config/arduinointerface/motorControllers.properties";
    private static final String CFG_DIGITAL_STICKY_PATH = "config/arduinointerface/stickyDigitalInputs.dat";
    private static final String CFG_AUTO_OFF_PATH = "config/arduinointerface/digitalInputsAutoOff.dat";

    /**
     * pin1 and pin2 are written as direction levels and pinPwm as the speed duty; all three are
     * set as outputs.
     */
    private class MotorController {
        public int pin1;
        public int pin2;
        public int pinPwm;
        
        public MotorController(int pin1, int pin2, int pinPwm) {
            this.pin1 = pin1;
            this.pin2 = pin2;
            this.pinPwm = pinPwm;
        }
        
        @Override
        public String toString() {
            return new StringBuilder("(D1:").append(pin1).append(",D2:").append(pin2).append(",PWM:").append(pinPwm).append(")").toString();
        }
    }
    
    private ArduinoController arduino;
    private Lock digitalSensorLock = new ReentrantLock();
    private List<String> stickyDigitalInputs;
    private Map<Integer, Boolean> digitalValues;
    private Map<String, Integer> digitalInputs;
    private Map<Integer, String> digitalInputAliases;
    private Map<String, Integer> digitalOutputs;
    private Map<String, Integer> analogInputs;
    private Map<String, Integer> analogOutputs;
    private Map<String, Integer> servos;
    private Map<String, MotorController> motorControllers;
    private Map<String, DigitalInputAlerter> digitalInputAlerters;
    /**
     * Volatile so the poll thread sees disconnect() setting it.
     */
    private volatile boolean quit;
    
    /**
     * Add a DigitalInputAlerter, which will be notified when a Digital input is set high.
     * @param client - The name of the DigitalInputAlerter.
     * @param alerter - The DigitalInputAlerter implementing class.
     */
    public void addDigitalInputAlerter(String client, DigitalInputAlerter alerter) {
        digitalInputAlerters.put(client, alerter);
    }
    
    /**
     * Remove a DigitalInputAlerter.
     * @param client - The name of the DigitalInputAlerter initially registered with addDigitalInputAlerter().
     */
    public void removeDigitalInputAlerter(String client) {
        digitalInputAlerters.remove(client);
    }
    
    /**
     * Connect to the Arduino associated with this ArduinoConnection.
     * This method views the config files to determine Arduino initializations,
     * so they must be in the config/ directory of the application.
     * @return - Whether the connection was successful.
     */
    public boolean connect() {
        // Initialize Data Structures
        init();
        
        // Connect to the Arduino
        connectToArduino();
        
        // Read Config Files
        try {
            // Reads happen in this order because warnDuplicates only checks maps that are already
            // filled. A shared pin is reported on the later file, and analog inputs are never
            // checked.
            readConfigFiles();
        }
        catch (Exception ex) {
            // Any config failure, including a NumberFormatException from a bad pin value, ends
            // here. The Arduino stays connected, and no poll thread is started.
            return false;
        }
        
        // Reset here so the poll loop runs again after an earlier disconnect().
        quit = false;
        
        // Start up a thread to check for Digital Input alerts
        DigitalAlertThread alertThread = new DigitalAlertThread();
        // The thread starts only after digitalValues has an entry for every digital input, because
        // digitalRead unboxes that entry. It is not a daemon thread, so it keeps the JVM alive
        // until disconnect() sets quit.
        new Thread(alertThread).start();
        
        return true;
    }
    
    /**
     * Disconnect from the Arduino.
     */
    public void disconnect() {
        // Valid only after connect(); before that, arduino is null.
        arduino.disconnect();
        // The poll thread may make one more pass and sleep up to a second before it sees quit.
        quit = true;
    }
    
    private void init() {
        stickyDigitalInputs = new ArrayList<String>();
        digitalValues = new HashMap<Integer, Boolean>();
        digitalInputs = new HashMap<String, Integer>();
        digitalInputAliases = new HashMap<Integer, String>();
        digitalOutputs = new HashMap<String, Integer>();
        analogInputs = new HashMap<String, Integer>();
        analogOutputs = new HashMap<String, Integer>();
        servos = new HashMap<String, Integer>();
        motorControllers = new HashMap<String, MotorController>();
        digitalInputAlerters = new ConcurrentHashMap<String, DigitalInputAlerter>();
    }
    
    private void connectToArduino() {
        System.out.println("Connecting to Arduino...");
        arduino = new ArduinoController();
        // Retries once a second with no limit, so connect() blocks until the board answers.
        for (boolean connected = arduino.connect(); !connected; connected = arduino.connect()) {
            sleep(1000);
        }
    }
    
    private void readConfigFiles() throws IOException {
        System.out.println("Connected.\nReading Config Files... ");
        readProperties(CFG_ANALOG_INPUT_PATH, analogInputs, null, "Analog Inputs", "Analog");
        readProperties(CFG_DIGITAL_INPUT_PATH, digitalInputs, ArduinoController.PinMode.INPUT, "Digital Inputs", "Digital");
        readProperties(CFG_DIGITAL_OUTPUT_PATH, digitalOutputs, ArduinoController.PinMode.OUTPUT, "Digital Outputs", "Digital");
        readProperties(CFG_ANALOG_OUTPUT_PATH, analogOutputs, ArduinoController.PinMode.OUTPUT, "Analog Outputs", "Digital");
        readProperties(CFG_SERVO_PATH, servos, ArduinoController.PinMode.SERVO, "Servos", "Servo");
        readPropertiesMC(CFG_MOTOR_CONTROLLER_PATH, motorControllers, "Motor Controllers");
        
        Set<Map.Entry<String, Integer>> digInsSet = digitalInputs.entrySet();
        for (Map.Entry<String, Integer> entry : digInsSet) {
            // Reverse lookup from pin to name. If two names share a pin, whichever the HashMap
            // iterates last wins.
            digitalInputAliases.put(entry.getValue(), entry.getKey());
        }
        
        // Set Sticky Digital Inputs
        stickyDigitalInputs = readSingleLineDatFile(CFG_DIGITAL_STICKY_PATH);
        for (String input : stickyDigitalInputs) {
            // The names in the .dat file are not uppercased, but the map keys are. A name must
            // already be uppercase to match, and unmatched names are skipped silently.
            Integer pin = digitalInputs.get(input);
            if (pin != null) {
                arduino.setStickyDigitalInput(pin);
                System.out.println(new StringBuilder(input).append(" set to sticky digital input.").toString());
            }
        }
        
        // Set digital inputs that will set servos and motor controllers off
        List<String> autoOffLines = readSingleLineDatFile(CFG_AUTO_OFF_PATH);
        for (String line : autoOffLines) {
            // Expects "INPUT,TARGET" on each line; all spaces are removed first.
            line = line.replace(" ", "");
            String[] split = line.split(",");
            if (split.length == 2) {
                Integer digitalInput = digitalInputs.get(split[0]);
                Integer servo = servos.get(split[1]);
                MotorController motorController = motorControllers.get(split[1]);
                // If the target name is both a servo and a motor controller, only the servo gets
                // the auto-off.
                if (digitalInput != null && (servo != null || motorController != null)) {
                    if (servo != null) {
                        System.out.println(new StringBuilder("Servo ").append(split[1]).append(" will automatically turn off when ").append(split[0]).append(" is set to true").toString());
                        arduino.addServoAutoOff(digitalInput, servo);
                    }
                    else {
                        System.out.println(new StringBuilder("Motor Controller ").append(split[1]).append(" will automatically turn off when ").append(split[0]).append(" is set to true").toString());
                        arduino.addMotorControllerAutoOff(digitalInput, motorController.pin1, motorController.pin2, motorController.pinPwm);
                    }
                }
                else {
                    if (digitalInput == null) {
                        System.out.println(new StringBuilder("WARNING: Invalid Digital Input defined in Servo Auto-Off: ").append(split[0]).toString());
                    }
                    if (servo == null) {
                        System.out.println(new StringBuilder("WARNING: Invalid Servo defined in Servo Auto-Off: ").append(split[1]).toString());
                    }
                }
            }
            else {
                System.out.println(new StringBuilder("WARNING: Servo Auto-Off invalid line: ").append(line).toString());
            }
        }
        
        // Initialize last check for digital values
        Iterator<Map.Entry<String, Integer>> iter = digitalInputs.entrySet().iterator();
        while (iter.hasNext()) {
            // Every digital input starts as false, so an input already high at startup raises an
            // alert on the first poll.
            digitalValues.put(iter.next().getValue(), false);
        }
        
        System.out.println("Finished Reading Config Files.");
    }
    
    /**
     * Returns every line as read, including blank ones. A missing file throws IOException, which
     * makes connect() return false.
     */
    private List<String> readSingleLineDatFile(String filepath) throws IOException {
        List<String> list = new ArrayList<String>();
        
        // Read all lines from text file
        BufferedReader reader = new BufferedReader(new FileReader(filepath));
        String line;
        while ((line = reader.readLine()) != null) {
            list.add(line);
        }
        reader.close();
        return list;
    }
    
    /**
     * A null pinMode leaves the pin unconfigured on the board, which is how analog inputs are
     * read. Keys are uppercased, and values must be plain integers or parseInt throws.
     */
    private void readProperties(String filepath, Map<String, Integer> map, ArduinoController.PinMode pinMode, String mapName, String pinType) throws FileNotFoundException, IOException {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(filepath)) {
            prop.load(in);
        }
        Iterator<Map.Entry<Object, Object>> properties = prop.entrySet().iterator();
        while (properties.hasNext()) {
            Map.Entry<Object, Object> entry = properties.next();
            // Set to uppercase
            String key = entry.getKey().toString().toUpperCase();
            // Put everything into the maps for key-based access
            Integer value = Integer.parseInt(entry.getValue().toString());
            if (mapName != null) System.out.println(new StringBuilder(pinType).append(" pin ").append(value).append(" defined as ").append(key).append(" in ").append(mapName).toString());
            // Runs before put(), so a pin repeated within the same file is also reported.
            warnDuplicates(value);
            map.put(key, value);
            // Do any Arduino initializing for this property
            if (pinMode != null) {
                arduino.pinMode(value, pinMode);
            }
        }
    }
    
    /**
     * Each value is "pin1,pin2,pwm". Any other token count is logged and skipped. Tokens are not
     * trimmed, so "5, 6, 9" throws NumberFormatException.
     */
    private void readPropertiesMC(String filepath, Map<String, MotorController> map, String mapName) throws FileNotFoundException, IOException {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(filepath)) {
            prop.load(in);
        }
        Iterator<Map.Entry<Object, Object>> properties = prop.entrySet().iterator();
        while (properties.hasNext()) {
            Map.Entry<Object, Object> entry = properties.next();
            // Set to uppercase
            String key = entry.getKey().toString().toUpperCase();
            // The Motor Controller has three pins
            StringTokenizer tok = new StringTokenizer(entry.getValue().toString(), ",");
            if (tok.countTokens() == 3) {
                Integer pin1 = Integer.parseInt(tok.nextToken());
                Integer pin2 = Integer.parseInt(tok.nextToken());
                Integer pinPwm = Integer.parseInt(tok.nextToken());
                // Put everything into the maps for key-based access
                if (mapName != null) System.out.println(new StringBuilder("Motor Controller pins (D1:").append(pin1).append(",D2:").append(pin2).append(",PWM:").append(pinPwm).append(") defined as ").append(key).append(" in ").append(mapName).toString());
                warnDuplicates(pin1);
                warnDuplicates(pin2);
                warnDuplicates(pinPwm);
                map.put(key, new MotorController(pin1, pin2, pinPwm));
                // Do any Arduino initializing for this property
                arduino.pinMode(pin1, ArduinoController.PinMode.OUTPUT);
                arduino.pinMode(pin2, ArduinoController.PinMode.OUTPUT);
                arduino.pinMode(pinPwm, ArduinoController.PinMode.OUTPUT);
            }
            else {
                System.out.println(new StringBuilder("Could not parse Motor Controller with values (").append(entry.getValue().toString()).append(")").toString());
            }
        }
    }
    
    private void warnDuplicates(Integer value) {
        if (digitalInputs.containsValue(value)) System.out.println(new StringBuilder("WARNING: Pin ").append(value).append(" is defined multiple times in config! (Already defined in digital inputs)").toString());
        if (digitalOutputs.containsValue(value)) System.out.println(new StringBuilder("WARNING: Pin ").append(value).append(" is defined multiple times in config! (Already defined in digital outputs)").toString());
        if (analogOutputs.containsValue(value)) System.out.println(new StringBuilder("WARNING: Pin ").append(value).append(" is defined multiple times in config! (Already defined in analog outputs)").toString());
        if (servos.containsValue(value)) System.out.println(new StringBuilder("WARNING: Pin ").append(value).append(" is defined multiple times in config! (Already defined in servos)").toString());
    }
    
    /**
     * Process a key/value OUTPUT pair and do the corresponding processing on the Arduino.
     * @param key - The key to process.
     * @param value - The value to perform the processing with.
     * @return Whether the provided key was recognized.
     */
    public boolean processOutput(String key, String value) {
        boolean success = true;
        Integer pin = null;
        if ((pin = digitalOutputs.get(key)) != null) {
            System.out.print(new StringBuilder("Setting digital pin ").append(pin).append(" to ").append(value).append("...").toString());
            try {
                // Boolean.parseBoolean never throws; any value other than "true" (any case) writes
                // false.
                arduino.digitalWrite(pin, Boolean.parseBoolean(value));
                System.out.println();
            }
            catch (Exception ex) {
                System.out.println("Failed (Parsing Exception).");
            }
        }
        else if ((pin = analogOutputs.get(key)) != null) {
            System.out.print(new StringBuilder("Setting analog pin ").append(pin).append(" to ").append(value).append("...").toString());
            try {
                arduino.analogWrite(pin, Integer.parseInt(value));
                System.out.println();
            }
            catch (Exception ex) {
                System.out.println("Failed (Parsing Exception).");
            }
        }
        else if ((pin = servos.get(key)) != null) {
            System.out.print(new StringBuilder("Setting servo pin ").append(pin).append(" to ").append(value).append("...").toString());
            try {
                arduino.servoWrite(pin, Integer.parseInt(value));
                System.out.println();
            }
            catch (Exception ex) {
                System.out.println("Failed (Parsing Exception).");
            }
        }
        else if (motorControllers.containsKey(key)) {
            MotorController mc = motorControllers.get(key);
            try {
                Integer valueInt = Integer.parseInt(value);
                boolean pin1Val;
                boolean pin2Val;
                int pwmVal;
                // If value is negative, set the pin1 to HIGH, pin2 to LOW, and pwmPin to -value
                if (valueInt < 0) {
                    pin1Val = true;
                    pin2Val = false;
                    pwmVal = 0 - valueInt;
                }
                // If value is positive, set the pin1 to LOW, pin2 to HIGH, and pwmPin to value
                else if (valueInt > 0) {
                    pin1Val = false;
                    pin2Val = true;
                    pwmVal = valueInt;
                }
                // If value is zero, set the pin1 to LOW, pin2 to LOW, and pwmPin to 0
                else {
                    pin1Val = false;
                    pin2Val = false;
                    pwmVal = 0;
                }
                // Caps the duty at 255, the top of the 8-bit analogWrite range.
                if (pwmVal > 255) pwmVal = 255;
                System.out.print(new StringBuilder("Setting motor controller pins ").append(mc.toString()).append(" to (").append(pin1Val).append(",").append(pin2Val).append(",").append(pwmVal).append(")...").toString());
                arduino.digitalWrite(mc.pin1, pin1Val);
                arduino.digitalWrite(mc.pin2, pin2Val);
                arduino.analogWrite(mc.pinPwm, pwmVal);
                System.out.println();
            }
            catch (Exception ex) {
                System.out.println("Failed (Parsing Exception).");
            }
        }
        else if (SERVO_SET.equals(key)) {
            System.out.print(new StringBuilder("Setting servo set ").append(value).toString());
            try {
                // The value has the form "NAME=POS;NAME=POS". Unknown names and unparsable entries
                // are logged and skipped, and the rest go out as one batch. Names are not
                // uppercased, so they must match the stored keys exactly.
                String[] values = value.split(";");
                List<Integer> pins = new ArrayList<Integer>();
                List<Integer> positions = new ArrayList<Integer>();
                for (int i = 0; i < values.length; i++) {
                    String[] servoPos = values[i].split("=");
                    if (servoPos.length == 2) {
                        Integer pinInt = servos.get(servoPos[0]);
                        if (pinInt == null) {
                            System.out.print(new StringBuilder("[Could not find ").append(servoPos[0]).append("]").toString());
                        }
                        else {
                            try {
                                int position = Integer.parseInt(servoPos[1]);
                                // Pin and position are added together, so the two lists stay the
                                // same length and index-aligned.
                                pins.add(pinInt);
                                positions.add(position);
                            }
                            catch (Exception ex) {
                                System.out.print(new StringBuilder("[Could not parse ").append(servoPos[1]).append(" to an integer]").toString());
                            }
                        }
                    }
                    else {
                        System.out.print(new StringBuilder("[Could not parse ").append(values[i]).append("]").toString());
                    }
                }
                // Finally send the int arrays to arduino
                int[] pinsArr = new int[pins.size()];
                for (int i = 0; i < pinsArr.length; i++) {
                    pinsArr[i] = pins.get(i);
                }
                int[] positionsArr = new int[positions.size()];
                for (int i = 0; i < positionsArr.length; i++) {
                    positionsArr[i] = positions.get(i);
                }
                // Sent even when no entry was valid, in which case both arrays are empty.
                arduino.servoWrite(pinsArr, positionsArr);
                System.out.println();
            }
            catch (Exception ex) {
                System.out.println("Failed (Parsing Exception).");
            }
        }
        else {
            success = false;
        }
        return success;
    }
    
    /**
     * Batch Read a bunch of digital inputs from the Arduino.
     * @param keys - The keys to batch read.
     * @return An array of digital values corresponding to the provided keys.
     */
    public boolean[] getDigitalValues(String[] keys) {
        // Each key must be a configured digital input. An unknown key makes get() return null, and
        // intValue() then throws NullPointerException.
        int[] pins = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            pins[i] = digitalInputs.get(key).intValue();
        }
        return digitalReadBatch(pins);
    }
    
    /**
     * Batch Read a bunch of analog inputs from the Arduino.
     * @param keys - The keys to batch read.
     * @return An array of analog values corresponding to the provided keys.
     */
    public int[] getAnalogValues(String[] keys) {
        int[] pins = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            pins[i] = analogInputs.get(key).intValue();
        }
        return analogReadBatch(pins);
    }
    
    /**
     * Batch Read a bunch of servos from the Arduino.
     * @param keys - The keys to batch read.
     * @return An array of servo values corresponding to the provided keys.
     */
    public int[] getServoValues(String[] keys) {
        int[] pins = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            pins[i] = servos.get(key).intValue();
        }
        return servoReadBatch(pins);
    }
    
    /**
     * Read a digital input from the Arduino.
     * @param pin - The pin to read.
     * @return The digital value of the pin.
     */
    private boolean digitalRead(int pin) {
        // The same lock guards the poll thread and caller batch reads, so each read-compare-update
        // of digitalValues happens as one step. An alert fires only on a false-to-true change, and
        // it runs while the lock is held, so a slow alerter delays all other digital reads.
        digitalSensorLock.lock();
        try {
            boolean newValue = arduino.digitalRead(pin);
            // The pin must be a configured digital input; any other pin has no entry in
            // digitalValues, and unboxing the null throws NullPointerException.
            boolean oldValue = digitalValues.get(pin).booleanValue();
            if (newValue && !oldValue) {
                digitalInputAlert(pin, newValue);
            }
            digitalValues.put(pin, newValue);
            return newValue;
        }
        finally {
            digitalSensorLock.unlock();
        }
    }
    
    /**
     * Batch Read a bunch of digital inputs from the Arduino.
     * @param pins - The pins to batch read.
     * @return An array of digital values corresponding to the provided pins.
     */
    private boolean[] digitalReadBatch(int[] pins) {
        digitalSensorLock.lock();
        try {
            // retValues is index-aligned with pins.
            boolean[] retValues = arduino.digitalReadBatch(pins);
            for (int i = 0; i < pins.length; i++) {
                int pin = pins[i];
                boolean newValue = retValues[i];
                boolean oldValue = digitalValues.get(pin).booleanValue();
                if (newValue && !oldValue) {
                    digitalInputAlert(pin, newValue);
                }
                digitalValues.put(pin, newValue);
            }
            return retValues;
        }
        finally {
            digitalSensorLock.unlock();
        }
    }
    
    /**
     * Read an analog input from the Arduino.
     * @param pin - The pin to read.
     * @return The analog value of the pin.
     */
    private int analogRead(int pin) {
        return arduino.analogRead(pin);
    }
    
    /**
     * Batch Read a bunch of analog inputs from the Arduino.
     * @param pins - The pins to batch read.
     * @return An array of analog values corresponding to the provided pins.
     */
    private int[] analogReadBatch(int[] pins) {
        return arduino.analogReadBatch(pins);
    }
    
    /**
     * Read a servo position from the Arduino.
     * @param pin - The pin to read.
     * @return The servo value of the pin.
     */
    private int servoRead(int pin) {
        return arduino.servoRead(pin);
    }
    
    /**
     * Batch Read a bunch of servo positions from the Arduino.
     * @param pins - The pins to batch read.
     * @return An array of servo values corresponding to the provided pins.
     */
    private int[] servoReadBatch(int[] pins) {
        return arduino.servoReadBatch(pins);
    }
    
    /**
     * Get the digital input alias for the given pin.
     * @param pin - The pin to look up.
     * @return The alias of pin.
     */
    public String getDigitalInputAlias(Integer pin) {
        return digitalInputAliases.get(pin);
    }
    
    /**
     * The ConcurrentHashMap lets alerters be added or removed while this loop runs without a
     * ConcurrentModificationException.
     */
    private void digitalInputAlert(int pin, boolean value) {
        Set<Map.Entry<String, DigitalInputAlerter>> alerters = digitalInputAlerters.entrySet();
        for (Map.Entry<String, DigitalInputAlerter> alerter : alerters) {
            alerter.getValue().alertClient(pin, value);
        }
    }
    
    /**
     * An interrupt ends the sleep early and is otherwise ignored.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) { }
    }
    
    /**
     * Polls every digital input about once a second until quit is set. Caller batch reads update
     * the same stored values, so a rise already seen by a caller is not alerted again here.
     */
    private class DigitalAlertThread implements Runnable {
        @Override
        public void run() {
            while (!quit) {
                for (Integer pin : digitalInputs.values()) {
                    digitalRead(pin);
                }
                sleep(1000);
            }
        }
    }
}

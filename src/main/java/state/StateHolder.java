package state;

public class StateHolder {
}

/**
 * Holds three mutable byte fields with no behaviour of its own.
 */
final class ByteTriplet{
    byte first;
    byte second;
    byte third;
}

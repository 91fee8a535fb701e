package Framework.Network;

//Thrown when a call could not be delivered to its receiver.
public class VivaldiFrameworkProtocolErrorException extends Exception
{
}

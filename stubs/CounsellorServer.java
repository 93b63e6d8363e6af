/*
 * Stand-in for the counsellor side, the server that the app's EzHelpLibRemote talks to. The real
 * one commands the phone for a counsellor and is not part of this project. This one answers the
 * phone's "PIN <number> <addon> <pinch>" with "203 <agentId> <reportNum> <clientOs>" when the
 * number matches and "201" otherwise; then it passes each line typed on its standard input to the
 * phone (CHAT, MSG, SHOW, DRAW, COLOR, WIDTH, CLEAR, END or a status code) and prints each line
 * that the phone sends.
 *
 * java stubs/CounsellorServer.java <port> <number> <agentId> <reportNum> <clientOs>
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class CounsellorServer
{
    static volatile PrintWriter phone = null;

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        int number = Integer.parseInt(args[1]);
        String welcome = "203 " + args[2] + " " + args[3] + " " + args[4];

        Thread typist = new Thread(() -> {
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try
            {
                String typed;
                while ((typed = console.readLine()) != null)
                {
                    PrintWriter out = phone;
                    if (out == null) System.out.println("(no phone in a session)");
                    else out.println(typed);
                }
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
        });
        typist.setDaemon(true);
        typist.start();

        try (ServerSocket server = new ServerSocket(port))
        {
            System.out.println("waiting for the phone on port " + port);
            while (true)
            {
                try (Socket s = server.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                    String line = in.readLine();
                    System.out.println("phone: " + line);
                    String[] words = (line == null) ? new String[0] : line.split(" ");
                    if (words.length < 2 || !words[0].equals("PIN") || !words[1].matches("\\d+") || Integer.parseInt(words[1]) != number)
                    {
                        out.println("201");
                        continue;
                    }
                    out.println(welcome);
                    phone = out;
                    while ((line = in.readLine()) != null)
                        System.out.println("phone: " + line);
                    phone = null;
                    System.out.println("the phone closed the line");
                }
            }
        }
    }
}

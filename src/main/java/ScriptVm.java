import java.util.Hashtable;

/**
 * Stack-based interpreter for a script file. The program, stack top, frame and call state are
 * static, so all instances share them, and building another ScriptVm replaces the loaded program
 * for every instance. memory and callStack belong to each instance.
 */
public final class ScriptVm {

    private static byte[] bytecode;
    private static Hashtable entryIndexByName;
    private static int entryCount;
    public int     variableCount;
    private static StringBuffer[] entryNames;
    private static int[] entryOffsets;
    private static int   codeBase;
    private static int  result;

    static GameCanvas hostCalls;

    public static GameCanvas engine;

    public    int[]  memory;

    private static int stackTop;

    private int[] callStack;

    private static int    callDepth;
    private static int    frameBase;     // base of stack frame (for recursion)

	private static int pc;  // program counter


    public ScriptVm(String file){
        // engine must be set before the first ScriptVm is built. Header fields are big-endian
        // shorts: bytes 4–5 give the entry count and 6–7 the variable count; bytes 0–3 are not
        // read.
        bytecode = engine.readResource(file);
                            // Read in the header, it tells us how many 
                            // entry points exist and how large the 
                            // data segment is.
        entryCount = readShort(4);
        this.variableCount = readShort(6);

                            // Create the table of entry points from the script file.
        int offset;
        int i;
        offset = 8; // start after the header that we just read.
                    // loop to handle each entry point of the script
        entryNames = new StringBuffer[entryCount];
        entryOffsets = new int[entryCount];
        // Each entry is a 2-byte code offset followed by a zero-terminated name, one byte per
        // character. Example: an entry at 8 named "AB" has its offset in bytes 8–9, the name in
        // 10–11 and the zero in 12, so the next entry starts at 13.
        for (i = 0; i < entryCount; i++) {
            entryNames[i] = new StringBuffer();
            // offset moves by one only; the pre-increment in the loop below steps over the second
            // offset byte.
            entryOffsets[i] = readShort(offset); offset++;
            while (bytecode[++offset] != 0) entryNames[i].append((char)bytecode[offset]);
            offset++; // skip the terminating zero of the name
        }
        // If two entries share a name, the later one replaces the earlier in the lookup.
        buildNameTable(entryCount);

                        // The memory holds the variables plus the working stack.
        int stackThousands = 6;
        // Variables take the low addresses, and the 6000 slots above them hold the operand stack
        // and frames. Bounds are not checked here, so an overflow shows up as an array exception
        // inside execute.
        this.memory = new int[this.variableCount + stackThousands*1000];

        // Holds two slots per open frame (saved base and stack position) and one return address
        // per pending script call.
        this.callStack = new int[stackThousands*1000];

        // Code starts right after the entry table. Entry offsets and jump targets are relative to
        // this.
        codeBase = offset;
        // The file must define "$INIT$", or construction fails with a RuntimeException.
        this.reset();           // Reset the script state.
    }

    private static void buildNameTable(int size) {
        entryIndexByName = new Hashtable(size);
        for (int n = 0; n < size; n++)
            entryIndexByName.put(entryNames[n].toString(), new Integer(n));
    }

    public final void reset() {
        { int n; for (n = 0; n < this.memory.length; n++) this.memory[n] = 0; } // Zero out the memory.

        { int n; for (n = 0; n < this.callStack.length; n++) this.callStack[n] = 0; }
        callDepth = 0;

        stackTop = 0;
        // Slot variableCount itself stays unused; the stack and the first frame begin one past it.
        stackTop = this.variableCount+1; // bump the stackTop past the variables
        frameBase = this.variableCount+1;

        // Run the initialisation entry point.
        this.callEntry("$INIT$");
    }


    /**
     * Unsigned big-endian 16-bit read, range 0 to 65535, so immediate operands are never negative.
     * Example: bytes 0x01 0x2C give 300.
     */
    private static int readShort(int address) {
        int hi = (bytecode[address] & (0xFF)) << 8;
        int lo = (bytecode[address + 1] & (0xFF));
        return hi | lo;
    }


	/**
	 * Runs from an absolute code address until opcode 39 is reached at the level it started on.
	 * Any exception, such as a stack index out of range or division by zero, is rethrown as a
	 * RuntimeException with the code length, pc, memory size and stack top. Always returns 0;
	 * values come back through result.
	 */
	private int execute(int entry) {
        { int CALLdepth = 1;

                      // Counts nested script calls; when it drops to zero
                      // we return to the host.

        pc = entry;		// Start with the pc pointing at the opcode.

        try {

        switch_statement:
        do {
            Thread.yield(); // Free up the high-priority thread occasionally.
            // Opcodes 0–8 and 17 onward treat memory[stackTop-1] as the top and stackTop as the
            // next free slot, while 9–16 work on memory[stackTop] itself.
            switch (bytecode[pc]){
            case 0:
                // Push the given global variable onto the stack.
                memory[stackTop]= memory[readShort( pc+1)]; 
                stackTop++;
                pc += 3;
                break;
            case 1:
                // Push the given frame variable onto the stack.
                memory[stackTop]= memory[readShort( pc+1) + frameBase];
                stackTop++;
                pc += 3;
                break;
            // The address is absolute from memory[0], so it reaches globals as well as stack
            // slots.
            case 2:
                // Replace the address on top of the stack by the value at that address.
                memory[stackTop-1]= memory[ memory[stackTop-1]];
                pc += 1;
                break;
            case 3:
                // Replace the frame offset on top of the stack by the value at that offset.
                memory[stackTop-1]= memory[frameBase+memory[stackTop-1]];
                pc += 1;
                break;
            case 4:
                // Push the integer value onto the stack.
                memory[stackTop]= readShort( pc+1);
                stackTop++;
                pc += 3;
                break;
            case 5:
                // Pop the top of the stack into the given global variable.
                stackTop--;
                memory[readShort( pc+1)]= memory[stackTop];
                pc += 3;
                break;
            case 6:
                // Pop the top of the stack into the given frame variable.
                stackTop--;
                memory[readShort( pc+1)+frameBase] = memory[stackTop];
                pc += 3;
                break;
            case 7:
                // Store the second stack element at the address on top of the stack.
                memory[memory[stackTop-1]]= memory[stackTop-2];
                stackTop -= 2;
                pc += 1;
                break;
            case 8:
                // Store the second stack element at the frame offset on top of the stack.
                memory[memory[stackTop-1]+frameBase] = memory[stackTop-2];
                stackTop -= 2;
                pc += 1;
                break;
            case 9:
                memory[stackTop]= memory[ memory[stackTop]];
                pc += 1;
                break;

            case 10:
                stackTop++;
                memory[stackTop]= memory[readShort( pc+1) + frameBase];
                pc += 3;
                break;
            case 11:
                memory[stackTop]= memory[ memory[stackTop]];
                pc += 1;
                break;
            case 12:
                memory[stackTop]= memory[frameBase + memory[stackTop]];
                pc += 1;
                break;
            case 13:
                stackTop++;
                memory[stackTop]= readShort( pc+1);
                pc += 3;
                break;
            case 14:
                memory[readShort( pc+1)]= memory[stackTop];
                pc += 3;
                break;

            case 15:
                memory[ memory[stackTop]]= memory[stackTop];
                pc += 1;
                break;
            case 16:
                memory[ memory[stackTop]+frameBase]= memory[stackTop];
                pc += 1;
                break;

            case 17:
                // Adds the top two stack elements.
                memory[stackTop-2]= memory[stackTop-2]+ memory[stackTop-1];
                stackTop--;
                pc += 1;
                break;
            case 18:
                // Subtracts the top stack elements, and
                 // puts the result on the stack.
                memory[stackTop-2]= memory[stackTop-2]- memory[stackTop-1];
                stackTop--;
                pc += 1;
                break;
            // Operand order is the reverse of subtraction: with 4 below and 12 on top the result
            // is 12/4 = 3, truncated toward zero.
            case 19:
                // Divides the top stack element by the one below it.
                memory[stackTop-2]= memory[stackTop-1]/ memory[stackTop-2];
                stackTop--;
                pc += 1;
                break;
            // Multiplies the top two elements; overflow wraps as int arithmetic does.
            case 20:
                // Works just like the subtraction
                memory[stackTop-2]= memory[stackTop-2]* memory[stackTop-1];
                stackTop--;
                pc += 1;
                break;

            case 21:
            memory[stackTop-2]= memory[stackTop-2]| memory[stackTop-1];
            stackTop--;
            pc += 1;
            break;
            case 22:
            memory[stackTop-2]= memory[stackTop-2]& memory[stackTop-1];
                stackTop--;
                pc += 1;
                break;
            case 23:
                // performs a bitwise exclusive OR
                 // with the top 2 stack elements
                memory[stackTop-2]= memory[stackTop-2]^ memory[stackTop-1];
                stackTop--;
                pc += 1;
                break;
            case 24:
                // Checks that the top two stack elements
                 // are not equal and pushes the result onto
                 // the stack.
                if(  memory[stackTop-2] != memory[stackTop-1] )
                    memory[stackTop-2]= 1;
                else
                    memory[stackTop-2]= 0;
                stackTop--;
                pc += 1;
                break;
            case 25:
                // Checks that the top two stack elements
                 // are equal and pushes the result onto
                 // the stack.
                if(  memory[stackTop-2] ==  memory[stackTop-1] )
                    memory[stackTop-2]= 1;
                else
                    memory[stackTop-2]= 0;
                stackTop--;
                pc += 1;
                break;
            // Opcodes 26–29 compare the second element against the top and leave 1 or 0. Example:
            // pushing 3 then 5 and running 27 leaves 1.
            case 26:
                if(  memory[stackTop-2] <=  memory[stackTop-1] )
                    memory[stackTop-2]= 1;
                else
                    memory[stackTop-2]= 0;
                stackTop--;
                pc += 1;
                break;
            case 27:
                if(  memory[stackTop-2] <  memory[stackTop-1] )
                    memory[stackTop-2]= 1;
                else
                    memory[stackTop-2]= 0;
                stackTop--;
                pc += 1;
                break;
            case 28:
                if(  memory[stackTop-2] >=  memory[stackTop-1] )
                    memory[stackTop-2]= 1;
                else
                    memory[stackTop-2]= 0;
                stackTop--;
                pc += 1;
                break;
            case 29:
                if(  memory[stackTop-2] >  memory[stackTop-1] )
                    memory[stackTop-2]= 1;
                else
                    memory[stackTop-2]= 0;
                stackTop--;
                pc += 1;
                break;
            case 30:
                // If the top value on the stack is 1,
                 // the jump is taken.
                pc += 3;
                // pc already points past the operand, so pc-2 reads this instruction's target.
                // Only exactly 1 jumps; values such as 2 fall through.
                stackTop--;
                if( memory[stackTop]== 1)
                    pc = readShort( pc-2)+codeBase;
                break;
            case 31:
                // If the top value on the stack is zero,
                 // the jump is taken.
                pc += 3;
                // Any nonzero value falls through here.
                stackTop--;
                if( memory[stackTop]== 0)
                    pc = readShort( pc-2)+codeBase;
                break;
            case 32:
                // All jumps are relative to the beginning of the
                 // current code segment
                pc = readShort( pc+1)+codeBase;
                break;
            case 33:
                // Increments the top stack element
                 // without doing any range checks.
                memory[stackTop-1]++;
                pc += 1;
                break;
            case 34:
                memory[stackTop-1]--;
                pc += 1;
                break;
            case 35:
                // Adjusts the stack pointer down.
                stackTop -= readShort(pc+1);
                pc += 3;
                break;
            case 36:
                // Saves the current frame on the call stack and sets up a new frame
                {
                    // Expects the argument count A below the top and the frame size B on top.
                    // Example: stackTop 110, A 2, B 5 gives frameBase 106, making the two
                    // arguments frame slots 0 and 1, and stackTop 111, so locals overwrite A and
                    // B.
                    int savedBase = frameBase;
                    callStack[callDepth] = savedBase;
                    callDepth++;
                    callStack[callDepth] = stackTop-2;
                    callDepth++;
                    frameBase = (stackTop-2) - memory[stackTop-2];
                    stackTop += memory[stackTop-1] - memory[stackTop-2] - 2;
                    pc += 1;
                }
                break;
                
            case 37:
                // Restores the frame saved on the call stack
                {
                    // stackTop goes back to where A was, leaving the arguments for the caller to
                    // drop. Both saved slots are read before callDepth drops, and the two operand
                    // bytes are skipped unread.
                    int restore = callStack[callDepth-1];
                    stackTop = restore;
                    frameBase = callStack[callDepth-2];
                    callDepth -= 2;
                    pc += 3;
                }
                break;
            case 38:
                // If the address is 43690 (hex AAAA) it is an external call.
                {
                    // The return address is pushed first and the host branch pops it at once.
                    // Frames opened by 36 must be closed by 37 before 39, or 39 would take a saved
                    // frame value as its return address.
                    callStack[callDepth]= pc+3;
                    callDepth++;
                    int domain = readShort( pc+1);
                    if (domain == 0xAAAA) {
                        // Pass the top three stack values to the host.
                        hostCalls.executeOp(memory[stackTop-3], memory[stackTop-2], memory[stackTop-1]);
                        stackTop -= 3;
                        callDepth--;
                        pc= callStack[callDepth];

                    }else {

                        pc= readShort( pc+1)+codeBase;
                        // Counts this nesting so the matching 39 resumes the caller instead of
                        // leaving execute.
                        CALLdepth++;
                    }
                }
                break;
            case 39:
                // The outermost return leaves without touching callStack, because execute is
                // entered with no return address pushed.
                if (--CALLdepth == 0) break switch_statement;

                // Return from a script call.
                pc = callStack[callDepth-1];
                callDepth--;
                break;
            case 42:
                // result is static and written only here, so a call that never runs 42 returns the
                // previous call's value.
                stackTop--;
                result = memory[stackTop];
                pc += 1;
                break;
            case 43:
                // Operand 4 pushes 5.
                memory[stackTop] = readShort(pc+1) + 1;
                stackTop += 1;
                pc += 3;
                break;
            }
        } while (true);
        } catch (Exception e) {
            int nexti = readShort( pc+1);
            throw new RuntimeException("Ex:  " + bytecode.length + " " + pc +
                                         " " + memory.length + " " + stackTop +
                                         " " + pc +  " " + nexti);
        }
            return 0;
        }
	}

    /**
     * Pushes param1 then param2 and returns what opcode 42 last stored. The two arguments are not
     * popped here, and unlike callEntry the engine state is left alone. An unknown name throws.
     */
    public final int callWithArgs(String name, int param1, int param2) {
        Integer i;
        if((i = (Integer)entryIndexByName.get(name)) != null) {
            memory[stackTop] = param1;
            stackTop ++;
            memory[stackTop] = param2;
            stackTop ++;
            int entry = entryOffsets[i.intValue()];
            this.execute(entry+codeBase);
            return result;
        }
        else throw new RuntimeException("Executing: " + name + " failed!");
    }

	/**
	 * When the engine is in state 1, it is switched to state 13 stage 1 for the run, then to stage
	 * 2 and back to the saved state. That restore happens only if the state is still 13
	 * afterwards, so a script that changes state keeps its change. An unknown name throws after
	 * the switch, leaving state 13.
	 */
	public final void callEntry(String name) {
        int tempScreen = engine.state;
        final int KANGA_WASOKAYRUNNINGEF = 1;
        final int KANGA_RUNNINGEF        = 13;
        if (tempScreen == KANGA_WASOKAYRUNNINGEF) {
            engine.savedState = engine.state;
            engine.state = KANGA_RUNNINGEF;
            engine.animMode = 1;
            engine.refresh();
        }
    
        Integer i;
        if((i = (Integer)entryIndexByName.get(name)) != null) {
            int entry = entryOffsets[i.intValue()];
            this.execute(entry+codeBase);
        }
        else throw new RuntimeException("Executing: " + name + " failed!");

        if (engine.state == KANGA_RUNNINGEF) {
            engine.animMode = 2;

            engine.refresh();
            engine.state = engine.savedState;
            engine.refresh();
        }

    }
}

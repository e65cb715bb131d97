// Local Parse Server on PostgreSQL, loopback only; mails (password resets) are written to a file.
const fs = require('fs');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const mailFile = process.env.PARSE_MAIL_FILE || __dirname + '/mails.jsonl';

const emailAdapter = {
  sendMail: async (opts) => fs.appendFileSync(mailFile, JSON.stringify(opts) + '\n'),
  sendPasswordResetEmail: async ({ link, user }) =>
    fs.appendFileSync(mailFile, JSON.stringify({ kind: 'passwordReset', link, email: user.get('email') }) + '\n'),
  sendVerificationEmail: async ({ link, user }) =>
    fs.appendFileSync(mailFile, JSON.stringify({ kind: 'verify', link, email: user.get('email') }) + '\n'),
};

ParseServer.startApp({
  appId: 'brewguide',
  clientKey: 'brewguide-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'brewguide-master-key',
  databaseURI: process.env.PARSE_DATABASE_URI,
  serverURL: `http://127.0.0.1:${port}/parse`,
  publicServerURL: `http://127.0.0.1:${port}/parse`,
  host: '127.0.0.1',
  port,
  mountPath: '/parse',
  appName: 'brewguide',
  emailAdapter,
  filesAdapter: new FSFilesAdapter(), // files/ beside this script
  fileUpload: { enableForPublic: true }, // the app has no Parse users: its photos upload as public
  allowClientClassCreation: true,
  logLevel: process.env.PARSE_LOG_LEVEL || 'warn',
}).catch((e) => { console.error(e); process.exit(1); });

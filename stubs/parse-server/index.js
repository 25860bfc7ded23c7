// Stand-in for the app's Parse backend: the real parse-server on PostgreSQL, with the app's cloud code and the social sign-in stand-ins.
const fs = require('fs');
const path = require('path');

const dataDir = path.join(__dirname, 'data');
fs.mkdirSync(dataDir, { recursive: true });
process.chdir(dataDir); // parse-server's logs and the files adapter write under the working folder

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const social = require('./social');
const mailsFile = path.join(dataDir, 'mails.jsonl');
const serverURL = 'http://127.0.0.1:1337/parse';

const server = new ParseServer({
  appId: process.env.PARSE_APP_ID || 'cyriro',
  masterKey: process.env.PARSE_MASTER_KEY || 'master',
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
  serverURL,
  publicServerURL: serverURL,
  appName: 'Cyriro',
  cloud: path.join(__dirname, 'cloud/main.js'),
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  emailAdapter: {
    sendMail: async mail => fs.appendFileSync(mailsFile, JSON.stringify({ ...mail, date: new Date() }) + '\n'),
  },
  auth: social.auth,
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.use('/stub', social.router);
  app.listen(1337, '127.0.0.1', () => console.log('parse-server listening on ' + serverURL));
}).catch(err => {
  console.error(err);
  process.exit(1);
});
